/*
 * Maps each combination of scenario, bud and click type to one mmi byte and a description.
 */
package com.valrivel.xieyi.rtk_audio_connect.database

import androidx.room.Entity

@Entity(tableName = "key_map_table", primaryKeys = ["scenario","bud","clickType"])
data class KeyMap(

    var scenario: Byte,
    var bud: Byte,
    var clickType: Byte,
    var mmi: Byte,
    var description:String,

    )
