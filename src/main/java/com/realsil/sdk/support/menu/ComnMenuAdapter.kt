/*
 * Shows ComnMenu entries as rows inflated from rtk_support_itemview_menu, filling in the title,
 * the description and an optional icon. Each row's click listener looks up the entry at the row's
 * current position and passes it to the listener set through setOnAdapterListener. With no
 * listener set, clicks do nothing. The list itself is stored and updated by
 * BaseRecyclerViewAdapter.
 */
package com.realsil.sdk.support.menu

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.realsil.sdk.support.R
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter

class ComnMenuAdapter(context: Context, list: ArrayList<ComnMenu>) :
    BaseRecyclerViewAdapter<ComnMenu, ComnMenuAdapter.ContentViewHolder>(context, list) {
    private var adapterListener: OnAdapterListener? = null

    override fun onViewRecycled(holder: ContentViewHolder) {
        super.onViewRecycled(holder)
    }

    fun setOnAdapterListener(listener: OnAdapterListener?) {
        adapterListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val view: View = layoutInflater.inflate(R.layout.rtk_support_itemview_menu, parent, false)
        return ContentViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val entity: ComnMenu? = getEntity(position)
        if (entity != null) {
            holder.tvName.text = entity.title
            holder.tvDesc.text = entity.description
            // INVISIBLE keeps the icon's space in the row, so text stays aligned whether or not an
            // entry has an icon.
            if (entity.iconResId == -1) {
                holder.ivHeader.visibility = View.INVISIBLE
            } else {
                // If setting the image throws, the icon is hidden instead of the exception
                // reaching the RecyclerView.
                try {
                    holder.ivHeader.setImageResource(entity.iconResId)
                    holder.ivHeader.visibility = View.VISIBLE
                } catch (e: Exception) {
                    holder.ivHeader.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * An inner class, so its click handler can reach getEntity and the adapter's listener.
     */
    inner class ContentViewHolder : RecyclerView.ViewHolder {
        val tvName: TextView
        val ivHeader: ImageView
        val tvDesc: TextView

        constructor(itemView: View) : super(itemView) {
            tvName = itemView.findViewById(R.id.tvName)
            ivHeader = itemView.findViewById(R.id.ivHeader)
            tvDesc = itemView.findViewById(R.id.tvDesc)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position is read at click time, so it stays correct after rows are
                    // removed. While a layout update is pending it is NO_POSITION (-1), getEntity
                    // then returns null, and the click is ignored.
                    val position: Int = getAdapterPosition()
                    val menu: ComnMenu? = getEntity(position)
                    if (menu != null && adapterListener != null) {
                        adapterListener!!.onItemClick(menu)
                    }
                }
            })
        }
    }

    interface OnAdapterListener {
        fun onDataSetChanged()
        fun onItemClick(menu: ComnMenu?)
    }
}
