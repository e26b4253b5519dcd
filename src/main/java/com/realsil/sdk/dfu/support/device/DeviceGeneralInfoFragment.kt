/*
 * Fills a settings screen with the fields of one OtaDeviceInfo. getInstance puts the info into the
 * fragment's arguments, and the otaDeviceInfo getter reads it back. onViewCreated passes that
 * value to showTargetInfo. showTargetInfo writes row subtitles and shows or hides rows, so it
 * needs a created view. A null info clears most rows and hides the RWS and bud-role rows, which a
 * later non-null call shows again.
 */
package com.realsil.sdk.dfu.support.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.realsil.sdk.core.bluetooth.BluetoothHelper
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.support.R
import com.realsil.sdk.dfu.utils.DfuUtils
import com.realsil.sdk.support.base.BaseFragment
import com.realsil.sdk.support.view.SettingsItem

/**
 * Shows the fields of one OtaDeviceInfo. The info is kept in the arguments by getInstance, so an
 * instance the system re-creates shows it again.
 */
class DeviceGeneralInfoFragment : BaseFragment() {
    /**
     * The getter reads the arguments on every access, with no cached copy. It is null when no
     * arguments were set or they hold nothing under the key.
     */
    private val otaDeviceInfo: OtaDeviceInfo?
        get() = arguments?.getParcelable(EXTRA_KEY_OTA_DEVICE_INFO)
    /**
     * This only inflates the layout. The rows are filled in onViewCreated, once requireView has a
     * view to return.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rtk_dfu_support_device_general_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showTargetInfo(otaDeviceInfo)
    }

    /**
     * Public, so a caller can repaint with other info. Each requireView call throws
     * IllegalStateException outside the span from view creation to onDestroyView. The null branch
     * does not touch itemVendorInfo, llBattery or itemDualBank, so they keep whatever an earlier
     * call set.
     */
    fun showTargetInfo(otaDeviceInfo: OtaDeviceInfo?) {
        if (otaDeviceInfo != null) {
            // Basic Info field
            requireView().findViewById<SettingsItem>(R.id.itemIpv).subTitle = otaDeviceInfo.ipv
            requireView().findViewById<SettingsItem>(R.id.itemUpdateMechanism).subTitle =
                DfuHelperImpl.parseUpdateMechanism(otaDeviceInfo.updateMechanism)

            if (otaDeviceInfo.isDisSupported) {
                // The IDs are shown as four-digit upper-case hex. For example, vendorId 93 and
                // productId 1 give "0x005D/0x0001".
                requireView().findViewById<SettingsItem>(R.id.itemVendorInfo).subTitle =
                    String.format("0x%04X/0x%04X", otaDeviceInfo.vendorId, otaDeviceInfo.productId)
                requireView().findViewById<SettingsItem>(R.id.itemVendorInfo).visibility = View.VISIBLE
            } else {
                requireView().findViewById<SettingsItem>(R.id.itemVendorInfo).visibility = View.GONE
            }

            // The text comes from formatBatteryLevel and the drawable level from getBatteryLevel.
            // Both battery views are hidden when the device does not support it.
            if (otaDeviceInfo.isBasSupported) {
                requireView().findViewById<TextView>(R.id.tvBatteryLevel).text =
                    DfuUtils.formatBatteryLevel(otaDeviceInfo.batteryLevel)
                requireView().findViewById<ImageView>(R.id.ivBatteryLevel).setImageLevel(
                    DfuUtils.getBatteryLevel(otaDeviceInfo.batteryLevel))
                requireView().findViewById<TextView>(R.id.tvBatteryLevel).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llBattery).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tvBatteryLevel).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llBattery).visibility = View.GONE
            }

            // ota info
            requireView().findViewById<SettingsItem>(R.id.itemDeviceMac).subTitle =
                BluetoothHelper.formatAddressPositive(otaDeviceInfo.deviceMac)
            // This row is set from a string resource id, while the rows above are set with plain
            // strings.
            requireView().findViewById<SettingsItem>(R.id.itemAesMode).setSubTitle(if (otaDeviceInfo.isAesEncryptEnabled) R.string.rtk_dfu_text_on else R.string.rtk_dfu_text_off)

            // The check row always shows on or off. The size row appears only when the check is
            // on.
            if (otaDeviceInfo.isBufferCheckEnabled) {
                requireView().findViewById<SettingsItem>(R.id.itemBufferCheck).setSubTitle(R.string.rtk_dfu_text_on)
                requireView().findViewById<SettingsItem>(R.id.itemBufferCheckSize).visibility = View.VISIBLE
                requireView().findViewById<SettingsItem>(R.id.itemBufferCheckSize).subTitle =
                    otaDeviceInfo.maxBufferchecksize.toString()
            } else {
                requireView().findViewById<SettingsItem>(R.id.itemBufferCheck).setSubTitle(R.string.rtk_dfu_text_off)
                requireView().findViewById<SettingsItem>(R.id.itemBufferCheckSize).visibility = View.GONE
            }

            //dual bank
            if (otaDeviceInfo.isBankEnabled) {
                // An indicator of 1 shows "ActiveBank 1" and 2 shows "ActiveBank 0". Any other
                // value leaves the subtitle as an earlier call set it.
                if (otaDeviceInfo.updateBankIndicator == 1) {
                    requireView().findViewById<SettingsItem>(R.id.itemDualBank).subTitle = "ActiveBank 1"
                } else if (otaDeviceInfo.updateBankIndicator == 2) {
                    requireView().findViewById<SettingsItem>(R.id.itemDualBank).subTitle = "ActiveBank 0"
                }
            } else {
                requireView().findViewById<SettingsItem>(R.id.itemDualBank).subTitle = "Disabled"
            }
            // Both rows are made visible first because the null branch hides them. itemBudRole's
            // visibility is decided in each case below.
            requireView().findViewById<SettingsItem>(R.id.itemRws).visibility = View.VISIBLE
            requireView().findViewById<SettingsItem>(R.id.itemRwsMode).visibility = View.VISIBLE
            // With RWS enabled, the mode shows "Engaged" whatever rwsMode holds. Otherwise rwsMode
            // 1 gives "Engaged" and any other value gives "Idle", with the bud role hidden.
            if (otaDeviceInfo.isRwsEnabled) {
                requireView().findViewById<SettingsItem>(R.id.itemRws).subTitle = "Enabled"
                requireView().findViewById<SettingsItem>(R.id.itemRwsMode).subTitle = "Engaged"
                requireView().findViewById<SettingsItem>(R.id.itemBudRole).visibility = View.VISIBLE
                // A budRole of 1 is shown as "Primary", and any other value as "Secondary".
                if (otaDeviceInfo.budRole == 1) {
                    requireView().findViewById<SettingsItem>(R.id.itemBudRole).subTitle = "Primary"
                } else {
                    requireView().findViewById<SettingsItem>(R.id.itemBudRole).subTitle = "Secondary"
                }
            } else {
                requireView().findViewById<SettingsItem>(R.id.itemRws).subTitle = "Disabled"
                if (otaDeviceInfo.rwsMode == 1) {
                    requireView().findViewById<SettingsItem>(R.id.itemRwsMode).subTitle = "Engaged"
                    requireView().findViewById<SettingsItem>(R.id.itemBudRole).visibility = View.VISIBLE
                    if (otaDeviceInfo.budRole == 1) {
                        requireView().findViewById<SettingsItem>(R.id.itemBudRole).subTitle = "Primary"
                    } else {
                        requireView().findViewById<SettingsItem>(R.id.itemBudRole).subTitle = "Secondary"
                    }
                } else {
                    requireView().findViewById<SettingsItem>(R.id.itemRwsMode).subTitle = "Idle"
                    requireView().findViewById<SettingsItem>(R.id.itemBudRole).visibility = View.GONE
                }
            }
        } else {
            // Basic Info field
            requireView().findViewById<SettingsItem>(R.id.itemIpv).subTitle = null
            requireView().findViewById<SettingsItem>(R.id.itemUpdateMechanism).subTitle = null

            // The battery text is cleared and the image level reset to 0, but the battery views
            // keep the visibility they had.
            requireView().findViewById<TextView>(R.id.tvBatteryLevel).text = null
            requireView().findViewById<ImageView>(R.id.ivBatteryLevel).setImageLevel(0)

            // ota info
            requireView().findViewById<SettingsItem>(R.id.itemDeviceMac).subTitle = null
            // These subtitles are set to null here, while the non-null branch sets them by
            // resource id.
            requireView().findViewById<SettingsItem>(R.id.itemBufferCheck).subTitle = null
            requireView().findViewById<SettingsItem>(R.id.itemBufferCheckSize).visibility = View.GONE
            requireView().findViewById<SettingsItem>(R.id.itemAesMode).subTitle = null
            // The non-null branch shows itemRws and itemRwsMode again.
            requireView().findViewById<SettingsItem>(R.id.itemRws).visibility = View.GONE
            requireView().findViewById<SettingsItem>(R.id.itemRwsMode).visibility = View.GONE
            requireView().findViewById<SettingsItem>(R.id.itemBudRole).visibility = View.GONE
        }
    }

    /**
     * This only calls super. The fragment holds no view references in fields, so there is nothing
     * to release.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "DeviceGeneralInfoFragment"
        /**
         * The same key is written by getInstance and read by the otaDeviceInfo getter.
         */
        private const val EXTRA_KEY_OTA_DEVICE_INFO = "otaDeviceInfo"
        @JvmStatic
        fun getInstance(args: Bundle?, otaDeviceInfo: OtaDeviceInfo): DeviceGeneralInfoFragment {
            val fragment = DeviceGeneralInfoFragment()
            fragment.arguments = args ?: Bundle()
            fragment.requireArguments().putParcelable(EXTRA_KEY_OTA_DEVICE_INFO, otaDeviceInfo)
            return fragment
        }
    }
}
