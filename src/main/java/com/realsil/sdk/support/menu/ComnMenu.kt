/*
 * Plain holder for one menu entry: its title texts, a target class, an options bundle and an icon
 * resource id.
 */
package com.realsil.sdk.support.menu

import android.os.Bundle

class ComnMenu {
    var title: String
    var subTitle: String
    var description: String
    var iconResId: Int
    var targetCls: Class<*>
    var options: Bundle

    constructor (
        title: String,
        subTitle: String,
        description: String,
        targetCls: Class<*>,
        options: Bundle,
        iconResId: Int
    ) {
        this.title = title
        this.subTitle = subTitle
        this.description = description
        this.targetCls = targetCls
        this.options = options
        this.iconResId = iconResId
    }

    /**
     * Uses -1 as the icon id, which ComnMenuAdapter reads as no icon.
     */
    constructor (
        title: String,
        subTitle: String,
        description: String,
        targetCls: Class<*>,
        options: Bundle
    ): this(title,subTitle,description,targetCls,options, -1)
}
