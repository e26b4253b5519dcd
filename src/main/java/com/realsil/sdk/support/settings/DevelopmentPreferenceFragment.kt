/*
 * Runs the development settings screen, stores its values in the RtkSettings preference file, and
 * keeps core debug state and dependent items in step with them. onCreatePreferences names the
 * storage file before loading the XML, then enables the log-level and HCI-dump items from the
 * current settings. onSharedPreferenceChanged pushes the debug flag and log level into RtkCore and
 * ZLogger as they change. onPreferenceTreeClick handles taps on the log auto-clear and HCI-dump
 * switches. HCI dumping depends on a separate DevAssistant app: if it is missing, its page is
 * opened; otherwise its capture service is started by explicit component.
 */
package com.realsil.sdk.support.settings

import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.SwitchPreference

import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.core.logger.WriteLog
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.support.R
import com.realsil.sdk.support.utilities.IntentUtils

class DevelopmentPreferenceFragment : BasePreferenceFragment() {
    companion object {
        val TAG: String = "DevelopmentPreferenceFragment"

        val URL_DEV_ASSISTANT: String = "https://www.pgyer.com/devassistant_a"
        val PACKAGENAME_DEV_ASSISTANT: String = "com.realsil.devassistant"
        /**
         * The service class name is the package name plus a fixed suffix; it is used both for the
         * running check and for the explicit component.
         */
        val DEV_ASSISTANT_SERVICE_NAME: String = "$PACKAGENAME_DEV_ASSISTANT.hcidump.HciDumpService"

        /**
         * Attaches an empty argument bundle; no values are passed in.
         */
        fun newInstance(): DevelopmentPreferenceFragment {
            val fragment = DevelopmentPreferenceFragment()
            // Supply arguments to bundle.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        if (preferenceManager != null) {
            // The file name must be set before addPreferencesFromResource so the inflated
            // preferences read and write that file rather than the default one.
            preferenceManager.sharedPreferencesName = RtkSettings.PREF_FILE
        }

        addPreferencesFromResource(R.xml.rtk_support_pref_development)

        var preference: Preference? = findPreference("rtk_debug_log_level")
        if (preference != null) {
            val settings = RtkSettings.getInstance()!!
            preference.isEnabled = settings.isDebugEnabled
        } else {
            ZLogger.v("not find : rtk_debug_log_level")
        }

        preference = findPreference("rtk_switch_dump_hci")
        if (preference != null) {
            // Even when the app is installed, the item stays disabled unless the stored dump
            // setting is already on.
            if (IntentUtils.isAppInstalled(context, PACKAGENAME_DEV_ASSISTANT)) {
                // 仅当所有的DevAssistant相关的App安装后才可开启该功能
                val settings = RtkSettings.getInstance()!!
                preference.isEnabled = settings.isDumpHciEnabled
            } else {
                preference.isEnabled = false
            }
        } else {
            ZLogger.v("not find : rtk_switch_dump_hci")
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The literal is on the left of each comparison, so a null key matches no branch and
        // nothing happens.
        if ("rtk_switch_debug" == key) {
            val settings = RtkSettings.getInstance()!!
            val enabled = settings.isDebugEnabled
            // The new debug flag goes straight into RtkCore.DEBUG. The log-level and auto-clear
            // items are then enabled or disabled to match it.
            RtkCore.DEBUG = enabled

            // toggle preferences
            val preference: Preference? = findPreference("rtk_debug_log_level")
            if (preference != null) {
                preference.isEnabled = enabled
            } else {
                ZLogger.v("not find : rtk_debug_log_level")
            }

            val logPref: Preference? = findPreference("rtk_switch_log_auto_clear")
            if (logPref != null) {
                val rtkSettings = RtkSettings.getInstance()!!
                logPref.isEnabled = rtkSettings.isDebugEnabled
            } else {
                ZLogger.v("not find : rtk_switch_log_auto_clear")
            }
        } else if ("rtk_debug_log_level" == key) {
            val settings = RtkSettings.getInstance()!!
            // Applies the stored debug level to ZLogger's global level as soon as the preference
            // changes.
            ZLogger.GLOBAL_LOG_LEVEL = settings.debugLevel
        } else if ("rtk_switch_dump_hci" == key) {
            val preference: Preference? = findPreference("rtk_switch_dump_hci")
            if (preference != null) {
                val settings: RtkSettings = RtkSettings.getInstance()
                settings.isDumpHciEnabled
            } else {
                ZLogger.v("not find : rtk_debug_log_level")
            }
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // A switch preference toggles itself before the tree click reaches this method, so
        // isChecked here reflects the new state.
        if ("rtk_switch_log_auto_clear" == preference.key) {
            val switchPreference: SwitchPreference? = findPreference("rtk_switch_log_auto_clear")
            if (switchPreference != null && WriteLog.getInstance() != null) {
                if (switchPreference.isChecked) {
                    // Checked sets a retention of 7 days; unchecked sets -1.
                    WriteLog.getInstance().retentionDays = 7
                } else {
                    WriteLog.getInstance().retentionDays = -1
                }
            }
        } else if ("rtk_switch_dump_hci" == preference.key) {
            val switchPreference: SwitchPreference? = findPreference("rtk_switch_dump_hci")
            // This branch also requires a WriteLog instance, so without one a tap on the dump
            // switch gets only the default handling.
            if (switchPreference != null && WriteLog.getInstance() != null) {
                if (switchPreference.isChecked) {
                    if (!IntentUtils.isAppInstalled(context, PACKAGENAME_DEV_ASSISTANT)) {
                        showShortToast("You need to install DevAssistant App first")
                        go2Market(URL_DEV_ASSISTANT)
                        // When the helper app is missing, a toast is shown, its page is opened,
                        // and returning false skips the base handling.
                        return false
                    }

                    go2Service()
                }
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    fun go2Service() {
        // Returns early when the service is already running, so repeated taps never start it
        // again.
        if (IntentUtils.isServiceRunning(context, DEV_ASSISTANT_SERVICE_NAME)) {
            ZLogger.v("$DEV_ASSISTANT_SERVICE_NAME is alredy running")
            return
        }
        ZLogger.d("start DumpHci Service")
        try {
            val intent = Intent()
            // The explicit component targets the other app's service directly. Any exception from
            // building or starting the intent is caught and printed, so it does not propagate out
            // of the click.
            intent.component = ComponentName(PACKAGENAME_DEV_ASSISTANT, DEV_ASSISTANT_SERVICE_NAME)
            if (context != null) {
                context?.startService(intent)
            } else {
                ZLogger.v("invalid context")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun go2Market(uriString: String) {
        try {
            // Any failure in parsing or launching, such as no activity able to handle the view
            // intent, is caught and printed rather than thrown.
            val uri = Uri.parse(uriString)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
