/*
 * Builds an HTML report about the phone and loads it into a WebView each time the view is created.
 * loadHardwareInfo appends three tables in order: build properties, Bluetooth Low Energy
 * capabilities and screen metrics. It then logs the Bluetooth name, address and further build
 * fields through ZLogger instead of showing them. Most capability rows use the plain row format
 * for YES and the warning format for NO. Every capability row is written on every API level, with
 * older levels fixed to NO, so the Bluetooth table always has the same rows.
 */
package com.realsil.sdk.support.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

import java.util.Arrays;
import java.util.Locale;

public class DeviceInfoFragment extends BaseFragment
{
	/**
	 * LocalActivity also uses this as the fragment-manager tag when it adds this fragment.
	 */
	public static final String TAG = "DeviceInfoFragment";
	public static final boolean D = true;

	private WebView mWebView;

	@SuppressWarnings("unused")
	public static DeviceInfoFragment newInstance()
	{
		DeviceInfoFragment fragment = new DeviceInfoFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.rtk_fragment_static_web,
				container, false);
		mWebView = rootView.findViewById(R.id.webview);

		loadHardwareInfo();
		return rootView;
	}

	/**
	 * All output goes into one StringBuilder. Each section closes its table and adds two line
	 * breaks before the next one opens, so the three sections render as separate tables with space
	 * between them.
	 */
	private void loadHardwareInfo(){
		StringBuilder deviceInfo = new StringBuilder();
		deviceInfo.append("<body><table>");
		deviceInfo.append("<tr><th align='left'>Hardware</th></tr>");
		deviceInfo.append(getString(R.string.rtk_td_dependence_lib_item, "Device name",
				"", Build.DEVICE));
		// Each row passes an empty middle argument to the row format; only the label and the value
		// change from row to row.
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Android Version",
				"", Build.VERSION.RELEASE));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Manufacture", "",
				Build.MANUFACTURER));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Model", "",
				Build.MODEL));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Build version",
				"", Build.DISPLAY));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Board", "",
				Build.BOARD));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Product", "",
				Build.PRODUCT));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Brand", "",
				Build.BRAND));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Bootloader", "",
				Build.BOOTLOADER));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Hardware", "",
				Build.HARDWARE));
		// The serial row appears only from Oreo on, and only with READ_PHONE_STATE granted;
		// without it nothing is added and the missing row is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (ActivityCompat.checkSelfPermission(getContext(),
					Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				// Build.getSerial can still throw, for example a SecurityException. The exception
				// is logged, the row is left out and the report continues.
				try {
					deviceInfo.append(getString(R.string.rtk_td_device_info_item,
							"Serial", "", Build.getSerial()));
				} catch (Exception e) {
					e.printStackTrace();
					ZLogger.e(e.toString());
				}
			} else {
				ZLogger.d("READ_PHONE_STATE not permitted");
			}
		}
		// From Lollipop on, every supported ABI is shown as a bracketed, comma-separated list from
		// Arrays.toString; earlier levels show only the single Build.CPU_ABI value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			deviceInfo.append(getString(R.string.rtk_td_device_info_item, "SUPPORTED_ABIS",
					"", Arrays.toString(Build.SUPPORTED_ABIS)));
		} else {
			deviceInfo.append(getString(R.string.rtk_td_device_info_item, "cupABI", "",
					Build.CPU_ABI));
		}
		deviceInfo.append("</table>");
		deviceInfo.append("<br><br>");

		// The same adapter instance feeds both the page and the log message at the end. It is null
		// without Bluetooth, and each of its rows then reads "NO".
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		deviceInfo.append("<table>");
		deviceInfo.append("<tr><th align='left'>Bluetooth Low Energy</th></tr>");
		// This row goes through toYesNo and the plain row format, so a NO here is not shown in the
		// warning style that the rows below use.
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Bluetooth Low Energy supported", "",
				toYesNo(BluetoothHelper.isBleSupported(getContext()))));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//Note: Lollipop required
			BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
			// A null scanner counts as NO, whether the adapter is missing or it returned no
			// scanner.
			if (null != leScanner) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Lollipop scanner API supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Lollipop scanner API supported", "", "NO"));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP 
				&& adapter != null && adapter.isOffloadedFilteringSupported()) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Offloaded Filtering supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Offloaded Filtering supported", "", "NO"));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP 
				&& adapter != null && adapter.isOffloadedScanBatchingSupported()) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Offloaded Scan Batching supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Offloaded Scan Batching supported", "", "NO"));
			}

			// Every adapter call here is guarded by adapter != null, so a device without Bluetooth
			// gets NO on each row instead of an exception.
			if (adapter != null && adapter.isMultipleAdvertisementSupported()) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Multiple advertisement supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Multiple advertisement supported", "", "NO"));
			}
		} else {
			// Below Lollipop these four rows are written as NO without querying the adapter, which
			// keeps the same rows as on newer devices.
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Lollipop scanner API supported", "", "NO"));
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Offloaded Filtering supported", "", "NO"));
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Offloaded Scan Batching supported", "", "NO"));
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Multiple advertisement supported", "", "NO"));
		}

		// The PHY and advertising queries are adapter methods available from Oreo on; earlier
		// levels get the same five rows fixed to NO in the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Note: Oreo required
			if (adapter != null && adapter.isLe2MPhySupported()) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"High speed(PHY 2M) supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"High speed(PHY 2M) supported", "", "NO"));
			}
			if (adapter != null && adapter.isLeCodedPhySupported()) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Long range(PHY Codec) supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Long range(PHY Codec) supported", "", "NO"));
			}
			if (adapter != null && adapter.isLePeriodicAdvertisingSupported()) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Periodic advertisement supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Periodic advertisement supported", "", "NO"));
			}
			if (adapter != null && adapter.isLeExtendedAdvertisingSupported()) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Extended advertisement supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Extended advertisement supported", "", "NO"));
			}
			// A reported maximum advertising data length of 0 shows as NO. Any non-zero length
			// shows as YES, and the length itself is not displayed.
			if (adapter != null && adapter.getLeMaximumAdvertisingDataLength() != 0) {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item,
						"Maximum Advertising supported", "", "YES"));
			} else {
				deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
						"Maximum Advertising supported", "", "NO"));
			}
		} else {
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"High speed(PHY 2M) supported", "", "NO"));
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Long range(PHY Codec) supported", "", "NO"));
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Periodic advertisement supported", "", "NO"));
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Extended advertisement supported", "", "NO"));
			deviceInfo.append(getString(R.string.rtk_td_device_info_item_warn,
					"Maximum Advertising supported", "", "NO"));
		}

		deviceInfo.append("</table>");
		deviceInfo.append("<br><br>");

		// Screen sizes are read from the DisplayMetrics of this fragment's resources.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		deviceInfo.append("<table>");
		deviceInfo.append("<tr><th align='left'>Screen</th></tr>");
		// Locale.US keeps the number formatting fixed whatever the device language is.
		deviceInfo.append(getString(R.string.rtk_td_device_info_item,
				"Dimensions(px)", "", String.format(Locale.US, "%d x %d", width, height)));
		// dp is pixels divided by density, truncated by the int cast. For example, 1080 px at
		// density 2.75 gives 392.7, which is shown as 392.
		deviceInfo.append(getString(R.string.rtk_td_device_info_item, "Dimensions(dp)", "",
				String.format(Locale.US, "%d x %d", (int) (width / metrics.density),
						(int) (height / metrics.density))));

		// Density is the scale factor relative to 160 dpi, so 2.0 means 320 dpi. densityDpi is the
		// dots-per-inch value itself.
		deviceInfo.append(getString(R.string.rtk_td_device_info_item,
				"Density", "", String.valueOf(metrics.density)));
		deviceInfo.append(getString(R.string.rtk_td_device_info_item,
				"DensityDpi", "", String.valueOf(metrics.densityDpi)));

		deviceInfo.append("</table></body>");

		mWebView.loadData(deviceInfo.toString(), "text/html", "utf-8");

		// Name and address only reach the log. With no adapter, each one prints as the text null
		// through string concatenation.
		String message = "\n Local Bluetooth Name: " + (adapter != null ? adapter.getName() : null);
		message = message + "\n Local Bluetooth Addr: " + (adapter != null ? adapter.getAddress() : null);
		message = message + "\n TAGS: " + Build.TAGS;
		message = message + "\n VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE;
		message = message + "\n SDK_INT: " + Build.VERSION.SDK_INT;
		message = message + "\n FINGERPRINT: " + Build.FINGERPRINT;
		message = message + "\n ID: " + Build.ID;
		message = message + "\n USER: " + Build.USER;
		ZLogger.d(message);
	}

	/**
	 * Only the BLE support row calls this.
	 */
	private String toYesNo(boolean value){
		return value ? "YES" : "NO";
	}
}
