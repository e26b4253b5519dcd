/*
 * Shows scanned Bluetooth devices from the base adapter's entity list as rows with name, type,
 * address and a signal icon, and passes row taps to a listener. onCreateViewHolder inflates a row
 * and builds a holder that looks up its views once and installs the click handler.
 * onBindViewHolder then fills those views for each position. The listener sits in one field that
 * the click handler reads at tap time, so it can be set or replaced after rows exist.
 */
package com.realsil.sdk.support.scanner

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.realsil.sdk.core.bluetooth.BluetoothHelper
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice
import com.realsil.sdk.support.R
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter

/**
 * A null context throws at construction because of the non-null assertion passed to the base
 * class.
 */
class BluetoothDeviceAdapter(context: Context?, entityList: ArrayList<ExtendedBluetoothDevice>?)
    : BaseRecyclerViewAdapter<ExtendedBluetoothDevice, BluetoothDeviceAdapter.BluetoothDeviceViewHolder>(context!!, entityList) {


    private var adapterListener: OnAdapterListener? = null

    fun setOnAdapterListener(listener: OnAdapterListener?) {
        adapterListener = listener
    }

    /**
     * Only onItemClick is invoked in this adapter; onDataSetChanged is declared for implementers.
     */
    interface OnAdapterListener {
        fun onItemClick(view: View?, position: Int)
        fun onDataSetChanged()
    }

    override fun onBindViewHolder(holder: BluetoothDeviceViewHolder, position: Int) {
        // An entity must exist for every bound position; a null result throws here.
        val entity = getEntity(position)!!
        val device = entity.device

        val name = device.name
        if (!TextUtils.isEmpty(name)) {
            holder.tvName.text = name
        } else {
            holder.tvName.setText(R.string.unknown_device)
        }
        // The type is read only on API 18 and later; on older versions tvType keeps whatever the
        // layout or a recycled row left in it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            holder.tvType.text = BluetoothHelper.parseDeviceType(device.type)
        }
        holder.tvAddress.text = device.address
        // Bonded devices get a different name color and no signal icon. Each branch sets both
        // color and visibility, so a recycled row never carries over the previous device's state.
        if (entity.isBonded) {
            holder.tvName.setTextColor(Color.parseColor("#2196F3"))
            holder.ivRssi.visibility = View.INVISIBLE
        } else {
            holder.tvName.setTextColor(Color.parseColor("#000000"))

            // -1000 means no RSSI value is available
            if (entity.rssi != -1000) {
                // Maps RSSI onto an image level of 0 to 100: -127 gives 0, 20 gives 100, and -60
                // gives 67*100/147 ≈ 45.6, which is truncated to 45.
                val level =
                    ((entity.rssi + 127.0f) * 100.0f / 147.0f)
                holder.ivRssi.setImageLevel(level.toInt())
                holder.ivRssi.visibility = View.VISIBLE
            } else {
                holder.ivRssi.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BluetoothDeviceViewHolder {
        val view = layoutInflater.inflate(R.layout.rtksdk_scanner_device, parent, false)
        return BluetoothDeviceViewHolder(view)
    }

    inner class BluetoothDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.textview_name)
        val tvType: TextView = itemView.findViewById(R.id.textview_type)
        val ivRssi: ImageView = itemView.findViewById(R.id.rssi)
        val tvAddress: TextView = itemView.findViewById(R.id.textview_address)

        init {
            itemView.setOnClickListener(View.OnClickListener {
                // adapterPosition is read at tap time and is negative when the holder has no bound
                // position, so those taps are dropped, as are taps at or past the list end.
                val position = adapterPosition
                if (itemEntities == null || position < 0) {
                    return@OnClickListener
                }


                if (position < itemEntities!!.size) {
                    if (adapterListener != null) {
                        adapterListener!!.onItemClick(itemView, position)
                    }
                }
            })
        }
    }
}
