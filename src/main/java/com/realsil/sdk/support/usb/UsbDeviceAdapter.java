/*
 * Feeds a list of UsbDevice objects to a RecyclerView, one row per device showing product name,
 * manufacturer, class label and device name. setEntityList replaces the whole list, drops
 * duplicates, sorts by product id from highest to lowest and redraws. Each view holder remembers
 * the device it last bound, so a row tap reports that device to the OnAdapterListener given in the
 * constructor.
 */
package com.realsil.sdk.support.usb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.support.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsbDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater mLayoutInflater;

    private Context mContext;

    private OnAdapterListener adapterListener;

    /**
     * setEntityList copies devices into this list element by element, so the caller's list can
     * change afterwards without affecting the rows.
     */
    private List<UsbDevice> usbDevices=new ArrayList<>();

    public UsbDeviceAdapter(Context context, OnAdapterListener listener){
        this.mContext=context;

        this.adapterListener =listener;

        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(mLayoutInflater.inflate(R.layout.rtk_support_itemview_usb_device, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        DeviceViewHolder itemHolder = ((DeviceViewHolder) holder);

        UsbDevice device = (UsbDevice) getItemObject(position);
        // Storing the bound device on the holder lets the click listener report it without looking
        // up the position.
        itemHolder.mDevice = device;

        // getProductName and getManufacturerName exist only from API 21. On older systems both
        // views get empty text, which also clears any text left from a recycled row.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            itemHolder.tvName.setText(device.getProductName());
            itemHolder.tvManufacturerName.setText(device.getManufacturerName());
        }else{
            itemHolder.tvName.setText("");
            itemHolder.tvManufacturerName.setText("");
        }
        // The class label is wrapped in parentheses; for example, a hub shows (HUB).
        itemHolder.tvDeviceClass.setText(String.format("(%s)", RtkUsbManager.parseClass(device.getDeviceClass())));
        itemHolder.tvAddress.setText(device.getDeviceName());

        // The signal icon is hidden on every bind.
        itemHolder.ivRssi.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return usbDevices!= null ? usbDevices.size() : 0;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public Object getItemObject(int index) {
        return usbDevices.get(index);
    }

    public void setEntityList(List<UsbDevice> devices) {
        // Clearing first makes this a full replacement. Duplicates by equals are skipped, so a
        // device listed twice appears once. A null list leaves the adapter empty, and
        // notifyDataSetChanged runs in every case.
        clear();
        if (devices != null) {
            for (UsbDevice device : devices) {
                if (!usbDevices.contains(device)) {
                    usbDevices.add(device);
                }
            }
            sort(usbDevices);
        }
        notifyDataSetChanged();
    }

    private void sort(List<UsbDevice> devices){
        if(devices ==null||devices.size()<1){
            return;
        }
        //descending order
        Collections.sort(devices, new Comparator<UsbDevice>() {//sort devices by product id
            @Override
            public int compare(UsbDevice device, UsbDevice t1) {
                // Larger product ids sort first: compare(0x10, 0x20) returns 0x20 - 0x10 = 16,
                // which is positive, so 0x20 comes before 0x10.
                return t1.getProductId()-device.getProductId();
            }
        });
    }

    /**
     * Empties the list in place, or creates one if the field is null, so later adds always have a
     * list to add to.
     */
    public void clear() {
        if (usbDevices != null) {
            usbDevices.clear();
        } else {
            this.usbDevices = new ArrayList<>();
        }
    }

    public interface OnAdapterListener {
        void onDataSetChanged();

        void onItemClick(UsbDevice device);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private UsbDevice mDevice;

        private TextView tvName;
        private TextView tvDeviceClass;
        private TextView tvManufacturerName;
        private TextView tvAddress;
        private ImageView ivRssi;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.textview_name);
            tvDeviceClass = itemView.findViewById(R.id.textview_device_class);
            tvManufacturerName = itemView.findViewById(R.id.textview_manufacturer_name);
            tvAddress = itemView.findViewById(R.id.textview_address);
            ivRssi = itemView.findViewById(R.id.rssi);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps before the first bind, while mDevice is still null, are ignored.
                    if(mDevice!=null && adapterListener !=null){
                        adapterListener.onItemClick(mDevice);
                    }
                }
            });
        }
    }
}
