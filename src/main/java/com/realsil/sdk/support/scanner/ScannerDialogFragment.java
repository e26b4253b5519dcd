/*
 * Shows a dialog that lists Bluetooth devices found by a ScannerPresenter and hands the tapped
 * device to a listener. onCreate builds the presenter from optional ScannerParams in the
 * arguments. onCreateDialog then inflates the list and scan button, creates the adapter, calls
 * init on the presenter, and starts a scan only on first creation. The presenter's callback
 * appends new devices to the adapter on the UI thread and switches the button label between cancel
 * and scan as the scan state changes. Picking a device stops scanning, cancels the dialog and
 * notifies the listener, and the presenter is destroyed along with the view.
 */
package com.realsil.sdk.support.scanner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.support.R;

public class ScannerDialogFragment extends DialogFragment {
    public static final String TAG = "ScannerDialogFragment";
    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";

    private OnDeviceSelectedListener mListener;

    private ScannerPresenter mScannerPresener;
    private ScannerDeviceAdapter mAdapter;
    private Button mScanButton;
    private AlertDialog mDialog;

    /**
     * Gives the fragment an empty argument bundle, so the presenter gets null params and no
     * listener is set; the context argument is not read.
     */
    public static ScannerDialogFragment getInstance(Context context) {
        ScannerDialogFragment dialogFragment = new ScannerDialogFragment();
        dialogFragment.setArguments(new Bundle());
        return dialogFragment;
    }

    /**
     * With null args no arguments are set, so onCreate passes null params to the presenter. The
     * listener lives only in a field and is not kept in the arguments bundle.
     */
    public static ScannerDialogFragment getInstance(Bundle args, OnDeviceSelectedListener listener) {
        ScannerDialogFragment dialogFragment = new ScannerDialogFragment();
        if (args != null) {
            dialogFragment.setArguments(args);
        }

        dialogFragment.mListener = listener;
        return dialogFragment;
    }

    /**
     * Handed to the presenter in onCreate, but it uses mAdapter and mScanButton, which are
     * assigned only in onCreateDialog.
     */
    private ScannerCallback mScannerCallback = new ScannerCallback() {
        /**
         * use to process new BluetoothDevice
         *
         * @param device the BluetoothDevice
         */
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (getActivity() != null) {
                // Posted to the UI thread because the adapter backs the RecyclerView; skipped when
                // the fragment has no activity.
                getActivity().runOnUiThread(() -> mAdapter.appendEntity(device));
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            // state 2: scan in progress
            if (state == 2) {
                mScanButton.setText(R.string.rtksdk_action_cancel);
            } else {
                // Any other state restores the scan label, matching the button handler, which
                // starts a scan when the presenter is not scanning.
                mScanButton.setText(R.string.rtksdk_action_scan);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScannerParams scannerParams = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            scannerParams = bundle.getParcelable(EXTRA_KEY_SCAN_PARAMS);
        }
        // One presenter per fragment instance, created before onCreateDialog calls init on it.
        mScannerPresener = new ScannerPresenter(this.getContext(), scannerParams, mScannerCallback);
    }

    @Override
    public void onDestroyView() {
        if (mScannerPresener != null) {
            // Releases the presenter when the dialog view is torn down, before the superclass
            // handles the view.
            mScannerPresener.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (mListener != null) {
            mListener = null;
        }
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rtksdk_dialog_scanner, null);

        LinearLayoutManager llLayoutManager = new LinearLayoutManager(getActivity());
        llLayoutManager.setOrientation(RecyclerView.VERTICAL);
        RecyclerView recyclerView = view.findViewById(R.id.devices_list);
        recyclerView.setLayoutManager(llLayoutManager);
        recyclerView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rtksdk_title_scanner);
        // Kept in a field so the item and button handlers can cancel the dialog.
        mDialog = builder.setView(view).create();

        mAdapter = new ScannerDeviceAdapter(getActivity(), new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(ExtendedBluetoothDevice device) {
                // Scanning stops before the dialog closes and the listener runs, so no further
                // results reach the list after a choice.
                mScannerPresener.scanDevice(false);
                mDialog.cancel();
                if (mListener != null) {
                    mListener.onDeviceSelected(device);
                }
            }

            @Override
            public void onDataSetChanged() {

            }
        });
        recyclerView.setAdapter(mAdapter);

        mScanButton = view.findViewById(R.id.action_scan);
        mScanButton.setOnClickListener((v) -> {
            if (v.getId() == R.id.action_scan) {
                // While scanning, the button reads cancel, so a tap closes the dialog; otherwise
                // the tap restarts a scan.
                if (mScannerPresener.isScanning()) {
                    mDialog.cancel();
                } else {
                    startScan();
                }
            }
        });
        // init must run before the first scan. A scan starts only when savedInstanceState is null,
        // not when the dialog is recreated.
        mScannerPresener.init();
        if (savedInstanceState == null) {
            startScan();
        }
        return mDialog;
    }

    /**
     * Sets the cancel label at once instead of waiting for the state callback, then seeds the list
     * with paired devices so discovered ones are appended after them.
     */
    private void startScan() {
        mScanButton.setText(R.string.rtksdk_action_cancel);
        mAdapter.setEntityList(mScannerPresener.getPairedDevices());
        mScannerPresener.scanDevice(true);
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ExtendedBluetoothDevice data);
    }
}
