/*
 * Binds image-version rows for a RecyclerView. For each row it builds a SocImageWrapper from the
 * adapter-wide protocol, spec and IC settings plus the item's image id, version and bit number. It
 * then shows the wrapper's flash layout name and version. updateConfig only stores the settings,
 * so rows already bound keep their old text until they are bound again.
 */
package com.realsil.sdk.dfu.support.device

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.realsil.sdk.dfu.image.wrapper.SocImageWrapper
import com.realsil.sdk.dfu.model.ImageVersionInfo
import com.realsil.sdk.dfu.support.R
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter
import java.util.ArrayList

class ImageVersionAdapter(context: Context, list: ArrayList<ImageVersionInfo>?) :
    BaseRecyclerViewAdapter<ImageVersionInfo, ImageVersionAdapter.ImageVersionViewHolder>(context, list) {
    /**
     * These defaults are used until updateConfig is called.
     */
    private var protocolType = 0
    private var specVersion = 0
    private var icType = 3

    fun updateConfig(protocolType: Int, specVersion: Int, icType: Int) {
        this.protocolType = protocolType
        this.specVersion = specVersion
        this.icType = icType
    }

    override fun onBindViewHolder(viewHolder: ImageVersionViewHolder, position: Int) {
        val builder: SocImageWrapper.Builder = SocImageWrapper.Builder()
            .setProtocolType(protocolType)
            .setSpecVersion(specVersion)
            .setIcType(icType)
        // The !! throws NullPointerException if getEntity gives null for this position.
        val imageVersionInfo = getEntity(position)!!
        val imageWrapper: SocImageWrapper = builder.setImageId(imageVersionInfo.imageId)
            .setImageVersion(imageVersionInfo.version)
            .setBitNumber(imageVersionInfo.bitNumber)
            .build()
        viewHolder.tvName.text = imageWrapper.flashLayoutName
        // 0xFFFFFFFF marks a missing version
        if (imageWrapper.imageVersion == -1) {
            viewHolder.tvVersion.text = "NA"
        } else {
            // For example, version 258 shows "0x00000102 (" followed by formatedVersion and ")".
            viewHolder.tvVersion.text = String.format(
                "0x%08X (" + imageWrapper.formatedVersion + ")",
                imageWrapper.imageVersion
            )
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ImageVersionViewHolder {
        val view: View = layoutInflater.inflate(R.layout.rtk_dfu_itemview_image_version, viewGroup, false)
        return ImageVersionViewHolder(view)
    }

    override fun onViewRecycled(holder: ImageVersionViewHolder) {
        super.onViewRecycled(holder)
    }

    /**
     * Both TextViews are looked up once, when the holder is created, so binding only sets text.
     */
    inner class ImageVersionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvFlashLayoutName)
        val tvVersion: TextView = itemView.findViewById(R.id.tv_version)

    }
}
