/*
 * Shows a fixed table of three chip family names and their part numbers in a WebView. onCreateView
 * inflates the shared static web layout, keeps the WebView and fills it once. Nothing here reads
 * the device, so the page is the same on every phone.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseFragment;

public class IcInfoFragment extends BaseFragment {

    public static final String TAG = "IcInfoFragment";
    public static final boolean D = true;

    private WebView mWebView;

    @SuppressWarnings("unused")
    public static IcInfoFragment newInstance() {
        IcInfoFragment fragment = new IcInfoFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rtk_fragment_static_web,
                container, false);
        mWebView = rootView.findViewById(R.id.webview);

        loadHardwareInfo();
        return rootView;
    }

    /**
     * The rows use the same device-info row format as DeviceInfoFragment, with an empty middle
     * argument. The entries are hard-coded, so a new chip needs another append call placed before
     * the closing tags.
     */
    private void loadHardwareInfo(){
        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("<body><table>");
        deviceInfo.append("<tr><th align='left'>IC</th></tr>");
        deviceInfo.append(getString(
                R.string.rtk_td_device_info_item, "Bee1", "", "RTL8762A"));
        deviceInfo.append(getString(
                R.string.rtk_td_device_info_item, "Bee2", "", "RTL8762C"));
        deviceInfo.append(getString(
                R.string.rtk_td_device_info_item, "BBPro", "", "RTL8763B"));
        deviceInfo.append("</table></body>");

        mWebView.loadData(deviceInfo.toString(), "text/html", "utf-8");
    }
}
