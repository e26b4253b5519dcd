/*
 * Presents a dialog that lists attached USB devices, optionally filtered by the vendor and product
 * id in the arguments, and returns the device the user taps. onCreate reads the filter, and
 * onCreateDialog builds the list and adapter and runs a first scan; the scan button repeats that
 * scan. Each scan queries RtkUsbManager and replaces the adapter's rows. A tap cancels the dialog
 * and then passes the device to the OnDeviceSelectedListener, which is cleared in onDetach.
 */
package com.realsil.sdk.support.usb;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.view.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.List;

public class UsbDevicesDialogFragment extends DialogFragment {

    public static final String TAG="UsbDevicesDialogFragment";
    public static final String EXTRA_KEY_VENDOR_ID="vendorId";
    public static final String EXTRA_KEY_PRODUCT_ID="productId";

    private int vendorId=RtkUsbManager.VENDOR_NA;
    private int productId=RtkUsbManager.PRODUCT_NA;

    private AlertDialog mDialog;

    private Button mScanButton;

    private List<UsbDevice> mUsbDevices=new ArrayList<>();

    private UsbDeviceAdapter mAdapter;

    private OnDeviceSelectedListener mListener;

    /**
     * Creates a fragment with an empty arguments bundle, so onCreate finds no ids and the list is
     * unfiltered. No selection listener is set.
     */
    public static UsbDevicesDialogFragment getInstance(Context context){
        UsbDevicesDialogFragment fragment=new UsbDevicesDialogFragment();
        Bundle bundle=new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static UsbDevicesDialogFragment getInstance(Bundle arguments,
                                                       OnDeviceSelectedListener listener){
        UsbDevicesDialogFragment fragment=new UsbDevicesDialogFragment();

        if(arguments!=null)
            fragment.setArguments(arguments);

        // The listener is held in a field, not in the arguments bundle.
        fragment.mListener =listener;

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments=getArguments();
        if(arguments!=null){
            // A missing key falls back to VENDOR_NA and PRODUCT_NA, meaning no filter.
            vendorId=arguments.getInt(EXTRA_KEY_VENDOR_ID,RtkUsbManager.VENDOR_NA);
            productId=arguments.getInt(EXTRA_KEY_PRODUCT_ID,RtkUsbManager.PRODUCT_NA);

        }else{
            vendorId=RtkUsbManager.VENDOR_NA;
            productId=RtkUsbManager.PRODUCT_NA;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Clearing the listener on detach means the fragment no longer references the caller once
        // it leaves its host.
        if(mListener !=null){
            mListener =null;
        }
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.rtksdk_dialog_scanner, null);

        //init RecyclerView
        RecyclerView mRecyclerView = view.findViewById(R.id.devices_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rtksdk_title_scanner);

        // The dialog is created before the adapter because the adapter's click callback cancels
        // this dialog instance.
        mDialog = builder.setView(view).create();

        //init recycleView's adapter
        mAdapter = new UsbDeviceAdapter(getActivity(), new UsbDeviceAdapter.OnAdapterListener() {
            @Override
            public void onDataSetChanged() {

            }

            @Override
            public void onItemClick(UsbDevice device) {
                // Cancelling happens before the callback, so the dialog is already closing when
                // the listener receives the device.
                mDialog.cancel();
                if (mListener != null) {
                    mListener.onDeviceSelected(device);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mScanButton = view.findViewById(R.id.action_scan);
        // Clicks on the scan button reach startScan through the onNoDoubleClick method of
        // NoDoubleClickListener.
        mScanButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                startScan();
            }
        });

        // The first scan runs only on a fresh creation. After a restore from saved state, the list
        // stays empty until the scan button is pressed.
        if(savedInstanceState==null){
            startScan();
        }

        return mDialog;
    }

    private void startScan() {
        // Shows the previous result first. setEntityList copies the devices, so clearing
        // mUsbDevices below does not empty the rows.
        mAdapter.setEntityList(mUsbDevices);

        ZLogger.v("Trying to find USB device...");

        if (mUsbDevices != null) {
            mUsbDevices.clear();
        }
        // getDeviceList returns null when the USB service is unavailable. In that case
        // setEntityList shows no rows, and the null check above skips clearing on the next scan.
        mUsbDevices = RtkUsbManager.getInstance(getContext()).getDeviceList(vendorId, productId);

        mAdapter.setEntityList(mUsbDevices);
    }

    public interface OnDeviceSelectedListener{
        void onDeviceSelected(UsbDevice device);
    }
}
