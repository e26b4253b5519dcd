/*
 * Fragment with a pull-to-refresh list of Bluetooth devices from a ScannerPresenter; a tapped
 * device goes to the listener set through setListener. onCreateView reads optional ScannerParams,
 * builds the views and adapter, then creates and inits the presenter. onResume asks the system to
 * enable Bluetooth when it is off and starts a scan on every resume. The presenter callback works
 * on the UI thread: it appends found devices, mirrors the scan state in the refresh spinner, and
 * reloads paired devices when an automatic scan begins. The local Bluetooth address is shown only
 * when no params were given, and the presenter is destroyed in onDestroy.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.LineItemDecoration;

public class ScannerFragment extends BaseFragment {
    public static final boolean D = true;
    public static final String TAG = "ScannerFragment";

    public static final String EXTRA_KEY_TITLE = "title";
    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";
    public static final String EXTRA_KEY_DEVICE = "device";

    private static final long SCAN_PERIOD = 10000; //10seconds

    private ScannerPresenter mBtScannerPresener;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;
    private ScannerDeviceAdapter mBluetoothDeviceAdapter;
    private TextView tvBdAddr;
    private OnDeviceSelectedListener mListener;

    /**
     * True only when the arguments carry no ScannerParams; initParams then shows the local adapter
     * address.
     */
    private boolean isScanModeInnerEnabled;

    public static ScannerFragment newInstance() {
        ScannerFragment fragment = new ScannerFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ScannerParams scannerParams = null;

        final Bundle bundle = getArguments();
        if (bundle != null) {
            scannerParams = bundle.getParcelable(EXTRA_KEY_SCAN_PARAMS);
            bundle.getString(EXTRA_KEY_TITLE);
        }
        isScanModeInnerEnabled = scannerParams == null;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.rtk_fragment_scanner, container, false);

        // Order matters: initViews finds tvBdAddr and the refresh layout, and initRecyclerView
        // creates the adapter, before initParams uses tvBdAddr and builds the presenter whose
        // callback writes to the adapter.
        initViews();
        initRecyclerView();
        initParams(scannerParams);

        mBtScannerPresener.init();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the presenter reports Bluetooth disabled, the system enable request is launched;
        // the scan below is started whatever the outcome.
        if (!mBtScannerPresener.isBluetoothEnabled() && !mBtScannerPresener.isBluetoothEnabled()) {
            ZLogger.d("start bluetooth");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 35);
        }

        // onResume runs on every return to the foreground, so each resume reloads the paired
        // devices and restarts scanning.
        startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView never ran, so the presenter is released only if it was created.
        if (mBtScannerPresener != null) {
            mBtScannerPresener.onDestroy();
        }
    }

    private ScannerCallback mScannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothDeviceAdapter.appendEntity(device);
                    }
                });
            }
        }

        @Override
        public void onScanStateChanged(final int state) {
            super.onScanStateChanged(state);
            if (ScannerFragment.this.getActivity() != null) {
                // Runs on the UI thread because the spinner is a view; it spins only while state
                // is 2, so it stops whenever the scan ends.
                ScannerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // state 2: scan in progress
                        mSwipeRefreshLayout.setRefreshing((state == 2));
                    }
                });
            }
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();

            if (ScannerFragment.this.getActivity() != null) {
                ScannerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothDeviceAdapter.setEntityList(mBtScannerPresener.getPairedDevices());
                    }
                });
            }
        }
    };

    private void initViews() {
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        tvBdAddr = rootView.findViewById(R.id.tv_device_bluetooth_address);
        mRecyclerView = rootView.findViewById(R.id.devices_list);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startScan();
            }
        });
    }

    /**
     * Destroys any earlier presenter before replacing it, so only one presenter drives
     * mScannerCallback.
     */
    private void initParams(ScannerParams params) {
        if (mBtScannerPresener != null) {
            mBtScannerPresener.onDestroy();
        }
        mBtScannerPresener = new ScannerPresenter(this.getContext(), params, mScannerCallback);

        // Missing Bluetooth support only shows a message; setup continues with the same presenter.
        if (!mBtScannerPresener.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(getContext())
                    .setMessage("This device do not support Bluetooth")
                    .create()
                    .show();
        }

        // The local address line is shown only in the no-params mode and hidden whenever caller
        // params were supplied.
        if (isScanModeInnerEnabled) {
            BluetoothAdapter adapter = mBtScannerPresener.getBluetoothAdapter();
            tvBdAddr.setText(getString(R.string.rtksdk_device_bluetooth_address,
                    BluetoothHelper.getBluetoothAddress(this.getContext(), adapter)));
            tvBdAddr.setVisibility(View.VISIBLE);
        } else {
            tvBdAddr.setVisibility(View.GONE);
        }
    }

    private void initRecyclerView() {
        LinearLayoutManager llLayoutManager = new LinearLayoutManager(this.getContext());
        llLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(llLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 8));
        mBluetoothDeviceAdapter = new ScannerDeviceAdapter(this.getContext(), new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(ExtendedBluetoothDevice device) {
                // Stops scanning before notifying the listener; unlike the dialog version, the
                // fragment stays on screen after a choice.
                mBtScannerPresener.scanDevice(false);
                if (mListener != null) {
                    mListener.onDeviceSelected(device);
                }
            }

            @Override
            public void onDataSetChanged() {

            }
        });
        mRecyclerView.setAdapter(mBluetoothDeviceAdapter);
    }

    /**
     * Reached from onResume, pull-to-refresh and outside callers, so it is synchronized. It resets
     * the list to paired devices, then starts a scan whose results are appended.
     */
    public synchronized void startScan() {
        mBluetoothDeviceAdapter.setEntityList(mBtScannerPresener.getPairedDevices());
        mBtScannerPresener.scanDevice(true);
    }

    /**
     * May be called at any time; while the listener is null, a tap only stops the scan.
     */
    public void setListener(OnDeviceSelectedListener listener) {
        mListener = listener;
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ExtendedBluetoothDevice data);
    }
}
