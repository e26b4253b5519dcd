/*
 * Lists the image versions of the inactive bank through ImageVersionAdapter. getInstance stores
 * the info in the arguments. onViewCreated first runs setupRecyclerView, which creates the
 * adapter, and then showTargetInfo, which configures it and hands over the list. The order matters
 * because showTargetInfo dereferences the adapter with !!, and calling it before setup, or with no
 * context, throws NullPointerException.
 */
package com.realsil.sdk.dfu.support.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.realsil.sdk.dfu.model.ImageVersionInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.support.R
import com.realsil.sdk.support.base.BaseFragment
import com.realsil.sdk.support.view.LineItemDecoration
import java.util.ArrayList

/**
 * Lists the image versions of the inactive bank. The info is kept in the arguments, as
 * DeviceGeneralInfoFragment keeps it, so an instance the system re-creates shows it again.
 */
class InactiveBankInfoFragment : BaseFragment() {
    /**
     * This is null until setupRecyclerView runs, and stays null if there was no context then.
     */
    private var imageVersionAdapter: ImageVersionAdapter? = null
    private val otaDeviceInfo: OtaDeviceInfo?
        get() = arguments?.getParcelable(EXTRA_KEY_OTA_DEVICE_INFO)
    /**
     * This runs once for each newly inflated view, so each fresh RecyclerView gets a single line
     * decoration.
     */
    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        layoutManager.setSmoothScrollbarEnabled(true)
        requireView().findViewById<RecyclerView>(R.id.mImageVersionRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.mImageVersionRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mImageVersionRecyclerView).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.mImageVersionRecyclerView).addItemDecoration(
            LineItemDecoration(
                context,
                RecyclerView.VERTICAL, 8
            )
        )
        // context is null when the fragment is not attached. In that case no adapter is created
        // and none is set on the list.
        imageVersionAdapter = context?.let {
            ImageVersionAdapter(
                it, null
            )
        }
        requireView().findViewById<RecyclerView>(R.id.mImageVersionRecyclerView).adapter =
            imageVersionAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rtk_dfu_support_device_inactive_image_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        showTargetInfo(otaDeviceInfo)
    }

    fun showTargetInfo(otaDeviceInfo: OtaDeviceInfo?) {
        if (otaDeviceInfo == null) {
            // A null info clears the list but keeps the adapter's earlier config.
            imageVersionAdapter!!.setEntityList(null)
        } else {
            // The config is set before the list so that any binding caused by the new list uses
            // these values.
            imageVersionAdapter!!.updateConfig(
                otaDeviceInfo.protocolType,
                otaDeviceInfo.specVersion, otaDeviceInfo.icType
            )
            // The cast throws ClassCastException if the list is not an ArrayList. A null list
            // passes through and clears the adapter.
            imageVersionAdapter!!.setEntityList(otaDeviceInfo.existInactiveImageVersionInfos as ArrayList<ImageVersionInfo>?)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "DeviceInactiveImageInfoFragment"
        private const val EXTRA_KEY_OTA_DEVICE_INFO = "otaDeviceInfo"
        @JvmStatic
        fun getInstance(args: Bundle?, otaDeviceInfo: OtaDeviceInfo): InactiveBankInfoFragment {
            val fragment = InactiveBankInfoFragment()
            fragment.arguments = args ?: Bundle()
            fragment.requireArguments().putParcelable(EXTRA_KEY_OTA_DEVICE_INFO, otaDeviceInfo)
            return fragment
        }
    }
}
