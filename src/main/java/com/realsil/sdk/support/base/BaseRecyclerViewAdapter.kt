/*
 * Base RecyclerView adapter that keeps a nullable list of items and treats null as an empty list.
 * Subclasses create and bind view holders and read items through getEntity. Every method that
 * changes the list also sends the matching change notification. Items that are null or out of
 * range are ignored instead of raising an error.
 */
package com.realsil.sdk.support.base

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

/**
 * The list is stored as given, so later changes made directly to it are not reported to the
 * RecyclerView.
 */
abstract class BaseRecyclerViewAdapter<D : Any?, VH : RecyclerView.ViewHolder>(
    protected var context: Context,
    var itemEntities: ArrayList<D>?
) :
    RecyclerView.Adapter<VH>() {
    val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return if (itemEntities == null) 0 else itemEntities!!.size
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
    }

    fun getEntityList(): ArrayList<D>? {
        return itemEntities
    }

    /**
     * Passing null clears the list, and getItemCount then returns 0.
     */
    fun setEntityList(entityList: ArrayList<D>?) {
        this.itemEntities = entityList
        notifyDataSetChanged()
    }

    /**
     * A null argument does nothing. The list is created only when it is first needed.
     */
    fun appendEntityList(entityList: ArrayList<D>?) {
        if (entityList == null) {
            return
        }

        if (this.itemEntities == null) {
            this.itemEntities = ArrayList<D>()
        }
        this.itemEntities!!.addAll(entityList)
        notifyDataSetChanged()
    }

    /**
     * Equal items are matched with equals. Appending an item that is already present leaves the
     * size unchanged and sends no notification.
     */
    fun appendEntity(entity: D) {
        if (entity == null) {
            return
        }

        if (this.itemEntities == null) {
            this.itemEntities = ArrayList<D>()
        }
        if (!itemEntities!!.contains(entity)) {
            this.itemEntities!!.add(entity)
            notifyDataSetChanged()
        }
    }

    /**
     * notifyItemRemoved lets the row animate out. The positions of every later item go down by
     * one.
     */
    fun removeEntity(position: Int) {
        if (itemEntities == null || position < 0 || position >= itemEntities!!.size) {
            return
        }
        itemEntities!!.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Returns null for any out-of-range position, including RecyclerView.NO_POSITION, which is -1.
     */
    fun getEntity(position: Int): D? {
        if (itemEntities == null || position < 0 || position >= itemEntities!!.size) {
            return null
        }
        return itemEntities!![position]
    }
}
