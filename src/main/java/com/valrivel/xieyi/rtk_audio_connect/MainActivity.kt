/*
 * Connects a Flutter UI to a Bluetooth earbud through the "rtk_audio_connect" method channel.
 * onMethodCall turns each Dart call into SDK requests for connection, ANC and passthrough, gaming
 * mode, EQ and firmware update, and results reach Dart later through invokeMethod calls posted on
 * the main thread. BeeProManager, EqModelClient and SppDfuAdapter are built lazily by getter
 * methods that also register this activity's callbacks; disDevice and onDestroy tear them down.
 * Connection changes flow from mManagerCallback into checkState, which runs loadData once the
 * manager reaches state 264. Firmware update needs an order: getNameAndBattery or getBattery
 * initializes the DFU helper, its callback connects and fills mOtaDeviceInfo, and only then can
 * setImgPath or startOta load an image.
 */
package com.valrivel.xieyi.rtk_audio_connect

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.valrivel.xieyi.rtk_audio_connect.database.EqIndexEntity
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.BeeProParams
import com.realsil.sdk.bbpro.BumblebeeCallback
import com.realsil.sdk.bbpro.RtkBbpro
import com.realsil.sdk.bbpro.core.BeeError
import com.realsil.sdk.bbpro.equalizer.AudioEq
import com.realsil.sdk.bbpro.equalizer.EqIndex
import com.realsil.sdk.bbpro.equalizer.EqModelCallback
import com.realsil.sdk.bbpro.equalizer.EqModelClient
import com.realsil.sdk.bbpro.equalizer.EqUtils
import com.realsil.sdk.bbpro.equalizer.EqWrapper
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.core.RtkConfigure
import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.core.bluetooth.BluetoothHelper
import com.realsil.sdk.core.bluetooth.impl.BluetoothDeviceImpl
import com.realsil.sdk.core.logger.WriteLog
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.core.utility.DataConverter
import com.realsil.sdk.dfu.RtkDfu
import com.realsil.sdk.dfu.image.BinFactory
import com.realsil.sdk.dfu.image.LoadParams
import com.realsil.sdk.dfu.model.BinInfo
import com.realsil.sdk.dfu.model.DfuConfig
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.SppDfuAdapter
import com.realsil.sdk.support.RtkSupport
import com.realsil.sdk.support.base.BaseActivity
import com.realsil.sdk.support.ui.RtkProcessDialog
import com.realsil.sdk.support.ui.TimeoutDialog

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Arrays
import java.util.Locale

/**
 * Serves as its own MethodCallHandler, so every Dart request enters through onMethodCall on this
 * activity instance.
 */
class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler {


    /**
     * Each connection code is sent unchanged as the argument of "updateConnectedStatus", so
     * changing a number changes what the channel carries.
     */
    private val STATE_DEVICE_NO_DEVICE = 1
    private val STATE_DEVICE_DISCONNECTED = 2
    private val STATE_DEVICE_CONNECTING = 3
    private val STATE_DEVICE_CONNECTED = 4
    private val STATE_DEVICE_FIND_DEVICE = 5
    /**
     * Sent by getDevice when the adapter is missing or disabled, before any device lookup.
     */
    private val STATE_DEVICE_BLUETOOTH_OFF = 0

    /**
     * These go into the "status" entry of the upOtaStatus map. STATE_OTA_START is also sent with
     * every progress report, with "val" holding the total progress.
     */
    private val STATE_OTA_START = 0
    private val STATE_OTA_COMPLETE = 1
    private val STATE_OTA_ERROR = 2

    /**
     * Filled only by getBeeProManager. Most control methods use mBeeProManager?. directly, so they
     * send nothing while this is null: before the first getBeeProManager call, or after disDevice
     * clears it.
     */
    private var mBeeProManager: BeeProManager? = null
    /**
     * Filled by getEqModelClient, which onCreate calls, and never cleared. syncDspAudioEq reads
     * the field directly instead of calling the getter.
     */
    private var eqModelClient: EqModelClient? = null
    private var mContext : Context? = null
    private val TAG = "MainActivity"
    /**
     * Holds the EQ entry that setEq writes to. processSyncProcedure and onAudioEqIndexParamsReport
     * assign it, and setEq checks isInitialized before using it.
     */
    lateinit var MyEqIndex: EqIndexEntity
    /**
     * Last index passed to setAncMode, stored even when that index sends nothing. setAnc resets it
     * to 0 for indexes 1 and 2.
     */
    var ancModeStatus = 0

    /**
     * processSyncProcedure reads the mechanism into a local variable with the same name, so only
     * updataEqEntryIndex changes this field.
     */
    private var eqMechanism = 0

    private var methodChannel: MethodChannel? = null
    private var mainHandler: Handler? = null

    /**
     * These flags are first read from deviceInfo in getNameAndBattery, then kept current by the
     * indicator branches of mManagerCallback. upStatus sends three of them to Dart.
     */
    private var isSupportANC: Boolean = false

    private var gamingMode = false
    private var ancStatus = false
    private var aptStatus = false
    /**
     * Picks the passthrough API: toggleDspPassthrough when true, setLlApt otherwise. It also
     * decides whether indicator 9 or indicator 51 updates aptStatus.
     */
    private var isDspApt = false
    /**
     * Set only by indicator 48 and true when the ANC group count is 3. Before that report arrives
     * it stays false, so setAnc index 0 sends 0 as the second argument.
     */
    private var isSupportAdaptiveANC = false

    /**
     * Built by getDfuHelper. disDevice and onDestroy abort, destroy and null it, so the next
     * getter call returns a new instance that must be initialized again.
     */
    private var mDfuHelper: SppDfuAdapter? = null
    /**
     * Filled in the 527 branch of mDfuHelperCallback. setImgPath and startOtaProcess can load an
     * image only after it is set.
     */
    private var mOtaDeviceInfo: OtaDeviceInfo? = null

    private var mDfuConfig: DfuConfig? = null

    private var mRtkProcessDialog: RtkProcessDialog? = null
    private var mTimeoutDialog: TimeoutDialog? = null

    private var mBtAdapter: BluetoothAdapter? = null

    private var mProcessState : Int = 0

    /**
     * Set each time an image is loaded, and cleared when the DFU helper reports state 527.
     */
    private var mBinInfo: BinInfo? = null

    /**
     * Ten-band gain presets, the same length as the array that setEqData builds from keys v1 to
     * v10.
     */
    val GAIN_FLAT = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    val GAIN_ACOUSTIC = doubleArrayOf(5.0, 4.9, 4.0, 1.0, 2.2, 1.8, 3.5, 4.1, 3.5, 2.2)
    val GAIN_BASS_BOOSTER = doubleArrayOf(5.5, 4.2, 3.5, 2.5, 1.2, 0.0, 0.0, 0.0, 0.0, 0.0)
    val GAIN_BASS_REDUCER = doubleArrayOf(-5.5, -4.2, -3.5, -2.5, -1.2, 0.0, 0.0, 0.0, 0.0, 0.0)
    val GAIN_CLASSICAL = doubleArrayOf(4.8, 3.8, 3.0, 2.5, -1.5, -1.5, 0.0, 2.2, 3.2, 3.8)
    val GAIN_HIP_HOP = doubleArrayOf(5.0, 4.2, 1.5, 3.0, -1.0, -1.0, 1.5, 0.5, 2.0, 3.0)
    val GAIN_JAZZ = doubleArrayOf(4.0, 3.0, 1.5, 2.2, -1.5, -1.5, 0.0, 1.5, 3.0, 3.8)
    val GAIN_ROCK = doubleArrayOf(5.0, 4.0, 3.0, 1.5, -0.5, -1.0, 0.5, 2.5, 3.5, 4.5)
    val GAIN_CUSTOMIZED = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)


    /**
     * Only onStopSpeak acts. It reports op to Dart as the ANC mode, then applies the same op
     * through setAncMode, so op is read as setAncMode's 1 to 3 index. Any other value still sends
     * the update and is stored in ancModeStatus.
     */
    private val mVoiceCallback: VoiceRecorder.Callback = object : VoiceRecorder.Callback() {
        override fun onVoiceStart() {
        }

        override fun onVoice(data: ByteArray?, size: Int) {
        }

        override fun onVoiceEnd() {

        }

        // Dart hears the new mode before the device request is sent, so the UI reflects it even if
        // the device rejects it.
        override fun onStopSpeak(op: Int, value: Int, duration: Int) {
            upAncMode(op)
            setAncMode(op)
        }
    }

    //音频录制
    private var voiceRecorder : VoiceRecorder? = null
    /**
     * initRtk runs first because it initializes the SDK cores and BeeProManager, which every later
     * getter depends on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = applicationContext
        initRtk()
        WriteLog.getInstance().startLog()
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        // finish() does not return from onCreate, so the channel, handler and recorder below are
        // still set up when there is no adapter.
        if (mBtAdapter == null) {
            // 设备不支持蓝牙
            ZLogger.w("Bluetooth Not Supported !!!")
            this.finish()
        }
        // The channel name must match the one the Dart side opens, or none of the calls below
        // arrive.
        methodChannel = MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, "rtk_audio_connect")
        methodChannel!!.setMethodCallHandler(this) // 设置 MethodChannel 的处理程序
        // All push methods (upConnectedStatus, upStatus and the others) post through this handler,
        // so invokeMethod runs on the main looper whatever thread the SDK callback used.
        mainHandler = Handler(Looper.getMainLooper())
        voiceRecorder = VoiceRecorder(mVoiceCallback)
        // Registers mEqModelCallback early, so EQ parameter reports that arrive after connection
        // can fill MyEqIndex.
        getEqModelClient()
    }


    /**
     * Every branch replies exactly once. Most reply null as soon as the action starts, so Dart
     * learns the outcome only from later pushes. Unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "onMethodCall:${call.method}")
        when (call.method) {

            "getDevice" -> {
                getDevice()
                result.success(null)
            }

            "startOta" -> {
                // The argument is cast to String; any other type throws ClassCastException out of
                // onMethodCall.
                startOtaProcess(call.arguments as String)
                result.success(null)
            }

            "setImgPath" -> {
                val imgPath = call.arguments as String
                Log.d(TAG, "setImgPath:$imgPath")
                // The reply goes out before the image loads, so a load failure is only logged and
                // Dart is not told.
                result.success(null)
                // Without OTA info, this asks the DFU helper to connect to the current device
                // instead. The path is not kept, so once the 527 state fills mOtaDeviceInfo,
                // setImgPath has to be sent again.
                if (mOtaDeviceInfo != null) {
                    Log.d(TAG, "mOtaDeviceInfo:$mOtaDeviceInfo")
                    try {
                        // 加载img文则需要设置primaryIcType
                        mBinInfo = BinFactory.loadImageBinInfo(
                            LoadParams.Builder()
                                .with(this)
                                .setPrimaryIcType(4)
                                .setFilePath(imgPath)
                                .setOtaDeviceInfo(mOtaDeviceInfo)
                                .setIcCheckEnabled(false)
                                .setVersionCheckEnabled(false)
                                .build()
                        )
                        Log.d(TAG, "mBinInfo:$mBinInfo")
                        // Only the path goes into the shared DfuConfig. startOtaProcess sets the
                        // path again from its own argument anyway.
                        getDfuConfig()?.setFilePath(imgPath)
                    } catch (e: Exception) {
                        Log.e(TAG, e.toString())
                    }
                } else {
                    // getConnectedDevice may return null here when no audio device is found.
                    getDfuHelper()?.connectDevice(getConnectedDevice(),false)
                    Log.e(TAG, "mOtaDeviceInfo 为空")
                }
            }

            "getNameAndBattery" -> {
                // These are the manager's cached values; no request is sent to the device here.
                val rwsState = getBeeProManager().rwsState
                val batteryL = getBeeProManager().primaryBatStatus
                val batteryR = getBeeProManager().secondaryBatStatus
                val name = getBeeProManager().deviceName
                val device = getBeeProManager().curDevice
                // Assumes a current device exists. With none, reading address throws and the call
                // gets no reply.
                val addr = device.address

                val deviceInfo  = getDeviceInfo()
                // Each flag is true only when the status equals 1; any other value counts as off.
                aptStatus = deviceInfo.llAptStatus == 1
                gamingMode = deviceInfo.gamingModeState == 1
                ancStatus = deviceInfo.ancStatus == 1
                isSupportANC = deviceInfo.isAncSupported

                // Decides which passthrough API later calls use and which indicator updates
                // aptStatus.
                isDspApt  = deviceInfo.aptFeatureType == 1

                val capability = deviceInfo.dspCapability
                val isGamingModeSupported = capability.isGamingModeSupported
                val isGamingModeEqSupported = capability.isGamingModeEqSupported

                Log.d(TAG, "rwsState:${rwsState}")
                Log.d(TAG, "battery:${batteryL},${batteryR}")
                Log.d(TAG, "name:${name}")
                Log.d(TAG, "addr:${addr}")
                Log.d(TAG, "gamingMode:${gamingMode}")
                Log.d(TAG, "aptStatus:${aptStatus}")
                Log.d(TAG, "isAncSupported:${isSupportANC}")

                Log.d(TAG, "isDspApt:${isDspApt}")
                Log.d(TAG, "ancStatus:${ancStatus}")
                Log.d(TAG, "isGamingModeEqSupported:${isGamingModeEqSupported}")
                Log.d(TAG, "isGamingModeSupported:${isGamingModeSupported}")
                if(isSupportANC){
                    Log.d(TAG, "ancGroup:${deviceInfo.ancGroup.toString()}")
                }
                // When ANC is supported and on, sends the raw vendor request from getAncStatus;
                // nothing here waits for an answer.
                if(isSupportANC && ancStatus ){
                    getAncStatus()
                }

                // isRws is true for any nonzero rwsState. isSupportAdaptiveANC is whatever the
                // last indicator-48 report set.
                val resultMap = mapOf(
                    "deviceName" to name,
                    "addr" to addr,
                    "isRws" to (rwsState.toInt() != 0),
                    "batteryL" to batteryL,
                    "batteryR" to batteryR,
                    "gamingMode" to gamingMode,
                    "aptStatus" to aptStatus,
                    "ancStatus" to ancStatus,
                    "isSupportAdaptiveANC" to isSupportAdaptiveANC,
                    "isSupportANC" to isSupportANC,
                )
                // DFU initialization is posted, so it runs after the reply. Its callback then goes
                // 258 → connectDevice → 527 → mOtaDeviceInfo and the version push. Each call
                // re-initializes with the same callback.
                mainHandler!!.post {
                    getDfuHelper()!!.initialize(mDfuHelperCallback)
                }
                result.success(resultMap)

            }

            "getBattery" -> {
                // Like getNameAndBattery, this reads cached battery values without a device
                // request.
                val batteryL = getBeeProManager().primaryBatStatus
                val batteryR = getBeeProManager().secondaryBatStatus
                Log.d(TAG, "battery:${batteryL},${batteryR}")
                val resultMap = mapOf("batteryL" to batteryL, "batteryR" to batteryR)
                // Also starts DFU initialization, so either battery call can lead to
                // mOtaDeviceInfo being filled.
                mainHandler!!.post {
                    getDfuHelper()!!.initialize(mDfuHelperCallback)
                }
                result.success(resultMap)
            }

            "setAncMode" -> {
                // The Int argument goes to setAncMode, where only 1 to 3 send a request.
                setAncMode(call.arguments as Int)
                result.success(null)
            }

            "setNoiseReductionMode" -> {
                setAnc(call.arguments as Int)
                result.success(null)
            }

            "setApt" -> {
                toggleDspApt()
                result.success(null)
            }

            "setGamingMode" -> {
                toggleGamingMode()
                result.success(null)
            }

            "setMediaStatus" -> {
                setMediaStatus(call.arguments as Int)
                result.success(null)
            }

            "setEqData" -> {
                // Each of v1 to v10 must arrive as a Double. A missing key, or a Dart int such as
                // 3 (which arrives as an Integer), makes the cast throw before setEq runs.
                val item: Map<String, Any> = call.arguments()
                Log.d(TAG, "setEqData:${item}")
                val values = DoubleArray(10)
                values[0] = item["v1"] as Double
                values[1] = item["v2"] as Double
                values[2] = item["v3"] as Double
                values[3] = item["v4"] as Double
                values[4] = item["v5"] as Double
                values[5] = item["v6"] as Double
                values[6] = item["v7"] as Double
                values[7] = item["v8"] as Double
                values[8] = item["v9"] as Double
                values[9] = item["v10"] as Double
                setEq(values)
                result.success(null)
            }

            "disConnectDevice" -> {
                disDevice()
                result.success(null)
            }

            "startAutoAncRecord" -> {
                // Recording results come back through mVoiceCallback.onStopSpeak, not through this
                // reply.
                startRecord()
                result.success(null)
            }

            else -> {
                // notImplemented tells Dart the name is unknown, rather than replying with null.
                result.notImplemented()
            }
        }
    }

    /**
     * Each dialog is created only once; later calls keep the existing instances.
     */
    private fun initUploadProcessDialog() {
        if (mRtkProcessDialog == null) {
            mRtkProcessDialog = RtkProcessDialog(this)
            mRtkProcessDialog!!.setMax(100)
            mRtkProcessDialog!!.setCancelable(false)
        }
        if (mTimeoutDialog == null) {
            mTimeoutDialog = TimeoutDialog(this)
            mTimeoutDialog!!.setCancelable(false)
        }
    }

    /**
     * The SDK cores are initialized before BeeProManager, which is set up last with the module
     * switches below.
     */
    private fun initRtk() {
        val configure = RtkConfigure.Builder()
            .debugEnabled(false) // enable debug info log
            .printLog(true) // show rtk log to Logcat
            .globalLogLevel(Log.DEBUG) // lib log level
            .logTag("BBPro") // the default log tag
            .build()
        // autoConnectOnStart(false) in the params below leaves connecting to getDevice's explicit
        // connect call.
        RtkCore.initialize(this, configure)
        RtkSupport.initialize(this, false)
        // Installs the file logger; onCreate starts it, onStart restarts it and onDestroy stops
        // it.
        WriteLog.install(this, "BBPro", 2)

        RtkDfu.initialize(this, true)
        RtkBbpro.initialize(this)

        // 初始化BeeProManager
        val params = BeeProParams.Builder()
            .autoConnectOnStart(false)
            .syncDataWhenConnected(true)
            .connectA2dp(true)
            .listenHfp(true)
            .functionModuleEnabled(true)
            .otaModuleEnabled(true)
            .ttsModuleEnabled(false)
            .eqModuleEnabled(true)
            .build()
        // Uses the singleton that getBeeProManager later fetches, so these params apply to every
        // manager use in this class.
        BeeProManager.getInstance(this).initialize(params)
        // Dialogs are built here because they need the activity as their context.
        initUploadProcessDialog()
        ZLogger.d("Application created")
    }

    /**
     * Returns the cached helper, or fetches a new instance after disDevice or onDestroy has nulled
     * the field.
     */
    private fun getDfuHelper(): SppDfuAdapter? {
        if (mDfuHelper == null) {
            mDfuHelper = SppDfuAdapter.getInstance(this)
        }
        return mDfuHelper
    }

    /**
     * Created once and shared by setImgPath, startOtaProcess and loadData, so the file path,
     * channel type and packet size set by one call carry over to the next.
     */
    private fun getDfuConfig(): DfuConfig? {
        if (mDfuConfig == null) {
            mDfuConfig = DfuConfig()
            mDfuConfig!!.automaticActiveEnabled = true
            mDfuConfig!!.batteryCheckEnabled = true
            mDfuConfig!!.setFileIndicator(-1)
        }
        return mDfuConfig
    }

    /**
     * Requires mOtaDeviceInfo. Every failure path sends STATE_OTA_ERROR with a message and value 0
     * instead of throwing.
     */
    private fun startOtaProcess(filePath:String) {
        if (mOtaDeviceInfo != null) {
            Log.d(TAG, "mOtaDeviceInfo:$mOtaDeviceInfo")
            try {
                // 加载img文则需要设置primaryIcType
                mBinInfo = BinFactory.loadImageBinInfo(
                    LoadParams.Builder()
                        .with(this)
                        .setPrimaryIcType(4)
                        .setFilePath(filePath)
                        .setOtaDeviceInfo(mOtaDeviceInfo)
                        .setIcCheckEnabled(false)
                        .setVersionCheckEnabled(false)
                        .build()
                )
                Log.d(TAG, "mBinInfo:$mBinInfo")
                // Writes into the shared DfuConfig; the channel type and packet size set by
                // loadData stay as they were.
                getDfuConfig()?.setFilePath(filePath)
                getDfuConfig()!!.otaWorkMode = 16
                // Throws when the manager has no current device; the catch below reports that as
                // an OTA error.
                getDfuConfig()!!.address = getBeeProManager().curDevice!!.address

                if (mOtaDeviceInfo != null) {
                    getDfuConfig()!!.protocolType = mOtaDeviceInfo!!.protocolType
                } else {
                    getDfuConfig()!!.protocolType = 0
                }

                getDfuConfig()!!.icCheckEnabled = false

                // A false return is reported as STATE_OTA_ERROR. Progress and completion come
                // through mDfuHelperCallback.
                if (!getDfuHelper()!!.startOtaProcess(getDfuConfig())) {
                    ZLogger.w("startOtaProcess failed")
                    upOtaStatus(STATE_OTA_ERROR, "startOtaProcess failed", 0)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                // The exception text is sent to Dart as the error string.
                upOtaStatus(STATE_OTA_ERROR, e.toString(), 0)
            }
        } else {
            Log.e(TAG, "mOtaDeviceInfo 为空")
            // Dart gets this when no earlier DFU initialization has reached the prepared state.
            upOtaStatus(STATE_OTA_ERROR, "mOtaDeviceInfo 为空", 0)
        }
    }

    /**
     * Only adapter states 258, 527 and 4097 are handled; other states are logged by the first line
     * only.
     */
    private val mDfuHelperCallback: DfuAdapter.DfuHelperCallback = object : DfuAdapter.DfuHelperCallback() {

        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            Log.e(TAG, "DfuHelperCallback state:$state")
            // On state 258, which this branch logs as STATE_INIT_OK, the helper connects to the
            // current device. That leads on to state 527.
            if (state == 258) {
                ZLogger.d("STATE_INIT_OK")
                Log.d(TAG, "DfuAdapter.STATE_INIT_OK")
                getDfuHelper()?.connectDevice(getConnectedDevice(),false)
            } else if (state == 527) {
                ZLogger.d("STATE_PREPARED")
                Log.d(TAG, "DfuAdapter.STATE_PREPARED")
                mOtaDeviceInfo = getDfuHelper()!!.otaDeviceInfo
                var v1 = 0
                var v2 = 0
                var v3 = 0
                // If an id appears twice, the later entry's version wins.
                for (versionInfo in mOtaDeviceInfo!!.existImageVersionInfos) {
                    if (versionInfo.imageId == 10134) {
                        v1 = versionInfo.version
                    } else if (versionInfo.imageId == 10135) {
                        v2 = versionInfo.version
                    } else if (versionInfo.imageId == 10136) {
                        v3 = versionInfo.version
                    }
                }

                val version1 = String.format(
                    Locale.US, "%d.%d.%d.%d", v1 shr 24 and 0xff,
                    v1 shr 16 and 0xff,
                    v1 shr 8 and 0xff,
                    v1 and 0xff
                )

                val version2 = String.format(
                    Locale.US, "%d.%d.%d.%d",
                    v2 shr 8 and 0xff,
                    v2 and 0xff,
                    v2 shr 24 and 0xff,
                    v2 shr 16 and 0xff
                )

                val version3 = String.format(
                    Locale.US, "%d.%d.%d.%d",
                    v3 and 0xff,
                    v3 shr 8 and 0xff,
                    v3 shr 16 and 0xff,
                    v3 shr 24 and 0xff
                )


                Log.d(TAG, "existImageVersionInfos:" + mOtaDeviceInfo!!.getExistImageVersionInfos())
                Log.d(TAG, "version1:" + version1)
                Log.d(TAG, "version2:" + version2)
                Log.d(TAG, "version3:" + version3)
                // The three strings go to Dart as v1, v2 and v3.
                onUpImageVersion(version1,version2,version3)
                // Clears any image info loaded earlier. startOtaProcess loads the image again in
                // any case.
                mBinInfo = null
            } else if (state == 4097) {
                ZLogger.d("STATE_DISCONNECTED")
                Log.d(TAG, "DfuAdapter.STATE_DISCONNECTED")
            }
        }

        // Each progress report reaches Dart as STATE_OTA_START with the total progress in "val".
        override fun onProgressChanged(processInfo: DfuProgressInfo) {
            super.onProgressChanged(processInfo)
            Log.w(TAG, "onProgressChanged:" + processInfo.getTotalProgress())
            upOtaStatus(STATE_OTA_START,"",processInfo.getTotalProgress())
        }

        // Errors of type 0 are parsed as connection errors and only logged. Every other type is
        // also sent to Dart as STATE_OTA_ERROR.
        override fun onError(type: Int, code: Int) {
            val msg: String
            if (type == 0) {
                msg = DfuHelperImpl.parseConnectionErrorCode(mContext, code)
                ZLogger.v("DFU onError:$type ,$code")
            } else {
                msg = DfuHelperImpl.parseErrorCode(mContext, code)
                ZLogger.v("DFU onError:$type ,$code")
                upOtaStatus(STATE_OTA_ERROR,msg,0)
            }
            Log.e(TAG, "DfuHelperCallback onError:$type ,$code:$msg")
        }

        // Only process state 258 is acted on; it reaches Dart as STATE_OTA_COMPLETE with value 0.
        override fun onProcessStateChanged(state: Int, throughput: Throughput?) {
            super.onProcessStateChanged(state, throughput)
            if (state == 258) {
                upOtaStatus(STATE_OTA_COMPLETE,"",0)
            }
        }
    }

    /**
     * The manager callback is added whenever the field is filled. disDevice removes the callback
     * and clears the field, so the next call adds it again; onDestroy removes it.
     */
    private fun getBeeProManager(): BeeProManager {
        if (mBeeProManager == null) {
            mBeeProManager = BeeProManager.getInstance(this)
            mBeeProManager!!.addManagerCallback(mManagerCallback)
        }
        return mBeeProManager!!
    }

    /**
     * Goes through getBeeProManager, so reading device info also registers the manager callback if
     * needed.
     */
    private fun getDeviceInfo(): DeviceInfo {
        return getBeeProManager().deviceInfo
    }

    /**
     * If the SDK has no instance yet, this initializes one with the application context and
     * fetches it. The callback is registered once, because the field is never cleared.
     */
    private fun getEqModelClient(): EqModelClient? {
        if (eqModelClient == null) {
            eqModelClient = EqModelClient.getInstance()
            if (eqModelClient == null) {
                EqModelClient.initialize(mContext)
                eqModelClient = EqModelClient.getInstance()
            }
            eqModelClient?.registerCallback(mEqModelCallback)
        }
        return eqModelClient
    }

    /**
     * Only a successful connect request pushes FIND_DEVICE; later states come through
     * mManagerCallback and checkState. A failed connect is only logged, so Dart hears nothing.
     */
    private fun getDevice() {
        try {
            if (mBtAdapter == null || !mBtAdapter!!.isEnabled) {
                Log.d(TAG, "蓝牙未打开")
                // Also covers a null adapter, although onCreate has already called finish() in
                // that case.
                upConnectedStatus(STATE_DEVICE_BLUETOOTH_OFF)
                return
            }
            val audioDevice = getConnectedDevice()
            if (audioDevice != null) {
                // Returns without pushing a status when already connected; the last pushed state
                // stands.
                if (getBeeProManager().isConnected) {
                    Log.d(TAG, "已连接耳机")
                    return
                }
                // connect returns a BeeError. Code 0 means the request was accepted, not that the
                // device is connected yet.
                val error = getBeeProManager().connect(audioDevice)
                if (error.code != 0) {
                    ZLogger.w(error.toString())
                } else {
                    upConnectedStatus(STATE_DEVICE_FIND_DEVICE)
                }
            }else{
                upConnectedStatus(STATE_DEVICE_NO_DEVICE)
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * Prefers the manager's current device. Otherwise it returns the first A2DP device that
     * BluetoothDeviceImpl reports as connected, and null if there is none.
     */
    private fun getConnectedDevice(): BluetoothDevice? {
        var audioDevice = getBeeProManager().curDevice
        if (audioDevice != null) {
            return audioDevice
        }
        // Only the A2DP profile is searched, so a device connected on other profiles only is not
        // found.
        val connectedDevices = BluetoothHelper.getConnectedBluetoothDevices(BluetoothProfile.A2DP)
        if (connectedDevices != null && connectedDevices.size > 0) {
            for (device in connectedDevices) {
                val isAudioDevice = BluetoothDeviceImpl.isConnected(device)
                ZLogger.v("$device, connected? $isAudioDevice")
                if (isAudioDevice) {
                    audioDevice = device
                    break
                } else {
                    ZLogger.w("is not a audio device: $device")
                }
            }
        } else {
            ZLogger.d("no connected device exist.")
        }
        // Still null when the list is empty or no entry passes the check.
        return audioDevice
    }

    /**
     * checkState on every start reports a connection made while the activity was stopped.
     * Exceptions, including those from super.onStart, are only logged.
     */
    override fun onStart() {
        Log.d(TAG, "onStart")
        try {
            super.onStart()
            WriteLog.getInstance().restartLog()
            // If the state is 264, this also runs loadData again.
            checkState()
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * The same teardown as disDevice, except mBeeProManager is left set. onDestroy also
     * unregisters the EQ callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "restart BumblebeeService")
        WriteLog.getInstance().stopLog()
        // Uses the field directly, so nothing is unregistered if getEqModelClient never filled it.
        eqModelClient?.unregisterCallback(mEqModelCallback)
        if (mBeeProManager != null) {
            // The callback is removed after disconnect, so the disconnect can still reach
            // mManagerCallback.
            mBeeProManager!!.disconnect()
            mBeeProManager!!.removeManagerCallback(mManagerCallback)
        }
        if (mDfuHelper != null) {
            // abort stops any running update before destroy frees the helper.
            mDfuHelper!!.abort()
            mDfuHelper!!.destroy()
            mDfuHelper = null
        }
        Log.d(TAG, "onDestroy end")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Refusing the enable-Bluetooth request closes the activity.
        if (requestCode == BaseActivity.REQUEST_CODE_ENABLE_BT) {
            if (resultCode != RESULT_OK) {
                Log.d(TAG, "Bluetooth Not enabled !!!")
                this.finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * checkState calls this every time it sees state 264. Each query's BeeError is only logged;
     * this method reads no values back, leaving them to deviceInfo reads and onDeviceInfoChanged.
     */
    private fun loadData() {
        // Channel type and packet size are set here, so an OTA started before the first connected
        // check uses DfuConfig's other settings.
        getDfuConfig()!!.channelType = 1
        getDfuConfig()!!.maxPacketSize = 256

        // Makes sure the EQ client exists before processSyncProcedure uses it with !!.
        getEqModelClient()

        // The index passed to each getStatus call is the one named in its log line.
        var error = getBeeProManager().getStatus(2)
        if (error.code == 0) {
            Log.d(TAG, "STATUS_INDEX_BATTERY_STATUS:SUCCESS")
        } else {
            Log.e(TAG, "STATUS_INDEX_BATTERY_STATUS failed: ${error.message}")
        }

        error = getBeeProManager().getStatus(0)
        if (error.code == 0) {
            Log.d(TAG, "STATUS_INDEX_RWS_STATE:SUCCESS")
        } else {
            Log.e(TAG, "STATUS_INDEX_RWS_STATE failed: ${error.message}")
        }

        error = getBeeProManager().getStatus(0)
        if (error.code == 0) {
            Log.d(TAG, "STATUS_INDEX_RWS_STATE:SUCCESS")
        } else {
            Log.e(TAG, "STATUS_INDEX_RWS_STATE failed: ${error.message}")
        }

        val vendorClient = getBeeProManager().vendorClient
        error = vendorClient.getGamingModeState()
        if (error.code == 0) {
            Log.d(TAG, "gamingModeState:SUCCESS")
        } else {
            Log.e(TAG, "gamingModeState failed: ${error.message}")
        }

        // A failed query is logged and the remaining queries still run.
        error = getBeeProManager().vendorClient.queryAnc(0)
        if (error.code == 0) {
            Log.d(TAG, "queryAnc:SUCCESS")
        } else {
            Log.e(TAG, "queryAnc failed: ${error.message}")
        }

        error = getBeeProManager().getStatus(3)
        if (error.code == 0) {
            Log.d(TAG, "STATUS_INDEX_AUDIO_PASS_THROUGH_STATUS:SUCCESS")
        } else {
            Log.e(TAG, "STATUS_INDEX_AUDIO_PASS_THROUGH_STATUS failed: ${error.message}")
        }

        error = getBeeProManager().vendorClient.queryLlApt(0)
        if (error.code == 0) {
            Log.d(TAG, "queryLlApt:SUCCESS")
        } else {
            Log.e(TAG, "queryLlApt failed: ${error.message}")
        }

        /**
         * 同步设备端EQ设置
         */
        processSyncProcedure()
    }

    /**
     * Same teardown as onDestroy. The manager and the DFU helper are dropped so getBeeProManager
     * adds its callback again and getDfuHelper creates a new helper.
     */
    fun disDevice() {
        if (mBeeProManager != null) {
            mBeeProManager!!.disconnect()
            mBeeProManager!!.removeManagerCallback(mManagerCallback)
            mBeeProManager = null
        }
        if (mDfuHelper != null) {
            mDfuHelper!!.abort()
            mDfuHelper!!.destroy()
            mDfuHelper = null
        }
    }

    /**
     * Uses mBeeProManager?., so nothing is toggled while the field is null. The state query below
     * calls getBeeProManager, which rebuilds the manager in that case.
     */
    fun toggleGamingMode() {
        var ret: BeeError? = mBeeProManager?.vendorClient?.toggleGamingMode()
        if (ret != null) {
            if (ret.code != 0) {
                Log.e(TAG, "toggleGamingMode failed:${ret.message}")
            }
        }
        // The query result is ignored; gamingMode is updated only in the indicator 69 branch of
        // mManagerCallback.
        getBeeProManager().vendorClient.getGamingModeState()
    }

    /**
     * Results are ignored, and aptStatus changes only when an indicator 9 or 51 report arrives.
     */
    fun toggleDspApt() {

        // For DSP passthrough there is one toggle call; for the other kind the current llAptStatus
        // decides whether 0 or 1 is sent.
        if(isDspApt){
            mBeeProManager?.toggleDspPassthrough()
        }else{
            val deviceInfo  = getDeviceInfo()
            if (deviceInfo.llAptStatus == 1) {
                mBeeProManager?.vendorClient?.setLlApt(0, 0)
            } else {
                mBeeProManager?.vendorClient?.setLlApt(1, 0)
            }
        }
    }

    /**
     * Index 0 sends setAnc(1, …), index 1 turns off whichever mode is on, index 2 sends the
     * passthrough request, and other indexes do nothing. Only the calls assigned to ret are
     * checked for failure.
     */
    fun setAnc(index: Int) {
        var ret: BeeError? = null
        // The second argument is 1 when adaptive ANC was reported, 0 otherwise.
        if (index == 0) {
            if(isSupportAdaptiveANC){
                ret = mBeeProManager?.vendorClient?.setAnc(1, 1)
            }else{
                ret = mBeeProManager?.vendorClient?.setAnc(1, 0)
            }
        } else if (index == 1) {
            // Passthrough is switched off first when active; otherwise setAnc(0, 0) is sent. The
            // status is read from deviceInfo at call time.
            if(isDspApt){
                val deviceInfo  = getDeviceInfo()
                if (deviceInfo.audioPassthroughStatus  == 1 ) {
                    mBeeProManager?.toggleDspPassthrough()
                }else{
                    mBeeProManager?.vendorClient?.setAnc(0, 0)
                }
            }else{
                val deviceInfo  = getDeviceInfo()
                if (deviceInfo.llAptStatus  == 1 ) {
                    mBeeProManager?.vendorClient?.setLlApt(0, 0)
                }else{
                    mBeeProManager?.vendorClient?.setAnc(0, 0)
                }
            }
            // Clears the mode index that setAncMode stored.
            ancModeStatus = 0
        } else if (index == 2) {
            // DSP passthrough is toggled, not set, so calling this while it is already on turns it
            // off.
            if(isDspApt){
                mBeeProManager?.toggleDspPassthrough()
            }else{
                ret = mBeeProManager?.vendorClient?.setLlApt(1, 0)
            }
            ancModeStatus = 0
        }

        // ret is null when the manager or vendor client is null, or when the branch ran did not
        // assign it.
        if (ret != null) {
            if (ret.code != 0) {
                Log.e(TAG, "setAnc failed:${ret.message}")
            }
        }
    }

    /**
     * Types 1 to 3 each send a fixed four-byte vendor packet that differs only in the last byte.
     * Other types send nothing, and the result is ignored.
     */
    fun setMediaStatus(type: Int) {
        if (type == 1) {
            mBeeProManager?.vendorClient?.sendVendorData(byteArrayOf(4, 0x00, 0x00, 0x32))
        } else if (type == 2) {
            mBeeProManager?.vendorClient?.sendVendorData(byteArrayOf(4, 0x00, 0x00, 0x35))
        } else if (type == 3) {
            mBeeProManager?.vendorClient?.sendVendorData(byteArrayOf(4, 0x00, 0x00, 0x34))
        }
    }

    /**
     * Sends a fixed three-byte vendor request and ignores the returned error.
     */
    fun getAncStatus() {
        mBeeProManager?.vendorClient?.sendVendorData(byteArrayOf(0x20, 0x0C, 0x00))
    }

    /**
     * Indexes 1, 2 and 3 send setAnc(1, index - 1); for example, index 3 sends setAnc(1, 2). Other
     * indexes send nothing.
     */
    fun setAncMode(index: Int) {
        if (index == 1) {
            mBeeProManager?.vendorClient?.setAnc(1, 0)
        } else if (index == 2) {
            mBeeProManager?.vendorClient?.setAnc(1, 1)
        } else if (index == 3) {
            mBeeProManager?.vendorClient?.setAnc(1, 2)
        }
        // Stored for any index, even one that sent nothing.
        ancModeStatus = index
    }

    /**
     * eqMechanism is stored only by updataEqEntryIndex, which runs on gaming-mode changes. Until
     * then it stays 0 and the v1 path is used. Before any EQ entry is known nothing is written.
     */
    fun setEq(values: DoubleArray) {
        Log.d(TAG, "setEq")
        if (!::MyEqIndex.isInitialized) {
            Log.e(TAG, "setEq: no EQ entry synced")
            return
        }

        // The v2 path rebuilds the curve from the entry's stored customizeEqData. The v1 path
        // starts from EqRepository's customized AudioEq.
        if(eqMechanism == 2){
            saveParams_v2(values)
        }else{
            saveParams(values)
        }


    }

    /**
     * Stores the mechanism in the field, so later setEq calls choose v1 or v2. Returns false only
     * when an entry query fails, and true for every other mechanism.
     */
    fun updataEqEntryIndex() : Boolean {

        // Throws if getEqModelClient returns null.
        eqMechanism = getEqModelClient()!!.eqMechanism
        ZLogger.w("eqMechanism=" + eqMechanism)
        // Only mechanism 2 queries entries; other mechanisms just update the field.
        if (eqMechanism == 2) {
            //查询支持的EQ  Index 参数，比如有多少个mode  和index

            var error = getEqModelClient()!!.queryEqEntryNumber()
            if (error.code != 0) {
                ZLogger.w("queryEqEntryNumber failed: " + error.message)
                return false
            }
            // Entry 1 is used in gaming mode and entry 0 otherwise. The parameter request for
            // index 0 of that entry is not checked; MyEqIndex is refreshed from a parameter report
            // in onAudioEqIndexParamsReport.
            if (gamingMode) {
                error = getEqModelClient()!!.getEqEntryIndex(1)
                if (error.code != 0) {
                    ZLogger.w("getGamingModeEqIndex failed: " + error.message)
                    return false
                }
                // The returned BeeError is discarded, so a failed parameter request still ends
                // with true.
                getEqModelClient()!!.getEqIndexParameter(1, 0)
            } else {
                error = getEqModelClient()!!.getEqEntryIndex(0)
                if (error.code != 0) {
                    ZLogger.w("getGamingModeEqIndex failed: " + error.message)
                    return false
                }
                getEqModelClient()!!.getEqIndexParameter(0, 0)
            }

        }
        // Also reached for mechanisms 0 and 1, which send nothing here.
        return true
    }

    /**
     * Runs at every connected check through loadData. Mechanism 2 makes the same queries as
     * updataEqEntryIndex, mechanism 1 does nothing, and mechanism 0 builds and selects entries
     * locally.
     */
    fun processSyncProcedure() : Boolean {
        Log.d(TAG, "processSyncProcedure")
        // This local shadows the field, so setEq keeps its current path until updataEqEntryIndex
        // runs.
        val eqMechanism = getEqModelClient()!!.eqMechanism
        ZLogger.w("eqMechanism=" + eqMechanism)
        // On a failed entry query this returns false; loadData ignores the result.
        if (eqMechanism == 2) {
            //查询支持的EQ  Index 参数，比如有多少个mode  和index

            var error = getEqModelClient()!!.queryEqEntryNumber()
            if (error.code != 0) {
                ZLogger.w("queryEqEntryNumber failed: " + error.message)
                return false
            }
            if (gamingMode) {
                error = getEqModelClient()!!.getEqEntryIndex(1)
                if (error.code != 0) {
                    ZLogger.w("getGamingModeEqIndex failed: " + error.message)
                    return false
                }
                getEqModelClient()!!.getEqIndexParameter(1, 0)
            } else {
                error = getEqModelClient()!!.getEqEntryIndex(0)
                if (error.code != 0) {
                    ZLogger.w("getGamingModeEqIndex failed: " + error.message)
                    return false
                }
                getEqModelClient()!!.getEqIndexParameter(0, 0)
            }
        } else if (eqMechanism == 1) {
        } else if (eqMechanism == 0) {
            // The getter returns a BeeError that says whether the request succeeded; the index
            // itself is not read here.
            val error = getEqModelClient()!!.audioEqSettingIndex
            if (error.code != 0) {
                ZLogger.w("getAudioEqSettingIndex failed: " + error.message)
                return false
            }else{
                Log.e(TAG, "getEqModelClient()!!.audioEqSettingIndex:${error}")
                //根据index进行同步耳机的EQ
                for( item in EqUtils.getSupportedIndexs(512)){
                    val eq  =getEqIndexEntity(item,true)
                    if(eq != null){
                        // MyEqIndex keeps the last entity built. It is lateinit, so setEq writes
                        // nothing until it is set here or in onAudioEqIndexParamsReport.
                        MyEqIndex = eq
                        // Uses the SDK singleton directly, not the cached field.
                        val res = EqModelClient.getInstance().setEqEntryIndex(eq.mode, eq.eqIndex)
                        if (res.code != 0) {
                            Log.e(TAG, "setEqEntryIndex 失败:${res.message}")
                        }else{
                            Log.d(TAG, "setEqEntryIndex 成功")
                        }
                    }
                }
            }

        }
        return true
    }
    /**
     * Every override except onAudioEqIndexParamsReport only logs.
     */
    private val mEqModelCallback: EqModelCallback = object : EqModelCallback() {
        override fun onSetAudioEqIndexParamsResponse(status: Byte) {
            super.onSetAudioEqIndexParamsResponse(status)
            ZLogger.v(String.format("onSetAudioEqIndexParamsResponse: 0x%02X", status))
        }

        override fun onClearAudioEqResponse(status: Byte) {
            super.onClearAudioEqResponse(status)
            ZLogger.v(String.format("onClearAudioEqResponse: 0x%02X", status))
        }

        override fun onAudioEqIndexReport(status: Byte, currentIndex: Int, supportedIndex: Int) {
            super.onAudioEqIndexReport(status, currentIndex, supportedIndex)
            ZLogger.v(String.format("onAudioEqIndexReport: 0x%02X, currentIndex=0x%04X, supportedIndex=0x%04X", status, currentIndex, supportedIndex))
        }

        override fun onDspAudioEqReport(status: Byte, sampleRate: Byte, eqData: ByteArray) {
            super.onDspAudioEqReport(status, sampleRate, eqData)
            ZLogger.v(String.format("onDspAudioEqReport: 0x%02X: %s", sampleRate, DataConverter.bytes2Hex(eqData)))
        }

        override fun onGamingModeEqEntryIndexReport(status: Byte, index: Int) {
            super.onGamingModeEqEntryIndexReport(status, index)
            ZLogger.v(String.format("onGamingModeEqEntryIndexReport: 0x%02X, index=%d", status, index))
        }

        // Only status 0 with a non-null eqIndex replaces MyEqIndex. Any other status, or an entity
        // that cannot be built, keeps the previous entry.
        override fun onAudioEqIndexParamsReport(status: Byte, eqIndex: EqIndex?) {
            super.onAudioEqIndexParamsReport(status, eqIndex)
            ZLogger.e(String.format("onAudioEqIndexParamsReport: 0x%02X, %s", status, eqIndex?.toString()))
            // The status is compared as a Byte, so the 0 literal is converted to match.
            if (status == 0.toByte()) {
                val eq  = if (eqIndex != null) getEqIndexEntity(eqIndex,true) else null
                if(eq != null){
                    MyEqIndex = eq
                }
            }
        }
    }

    //读取均衡参数
    private fun getEqIndexEntity(eqIndex: EqIndex, createIfNotExist: Boolean): EqIndexEntity? {
        // Returns null when the manager field is null, when there is no current device, or when
        // the calculation gives no wrappers. Only the first wrapper's sample rate and data are
        // kept, as hex.
        val device = mBeeProManager?.curDevice
        var indexEntity: EqIndexEntity? = null
        if (device != null) {
            // A new AudioEq is used for the data, so the entity's data does not come from the
            // eqIndex passed in.
            val audioEq = AudioEq()
            val eqModel = getEqModelClient()!!
            val eqWrappers: List<EqWrapper>? = eqModel.calculateEqWrapper(audioEq)
            if (eqWrappers != null && eqWrappers.size > 0) {
                val sampleRate = eqWrappers[0].sampleRate
                val eqData = eqWrappers[0].eqData
                indexEntity = EqIndexEntity(
                    device.address,
                    eqIndex.mode,
                    eqIndex.index,
                    eqIndex.nickName,
                    sampleRate,
                    "",
                    DataConverter.bytes2Hex(eqData)
                )
                ZLogger.v("create1 eqIndex=" + indexEntity)

            } else {
                ZLogger.d("calculateEqWrapper failed")
            }
        }
        return indexEntity
    }

    /**
     * Sends one parameter set per wrapper and stops at the first failure; earlier wrappers stay
     * written. With no wrappers it returns code 1.
     */
    fun setAudioEq(eqIndex: EqIndexEntity, audioEq: AudioEq): BeeError {
        val eqWrappers: List<EqWrapper>? = EqModelClient.getInstance().calculateEqWrapper(audioEq)
        if (eqWrappers != null && eqWrappers.size > 0) {
            for (i in eqWrappers.indices) {
                val eqWrapper = eqWrappers[i]
                if (eqWrapper != null) {
                    ZLogger.v(String.format("syncDspAudioEq:0x%02X, %s", eqWrapper.sampleRate, DataConverter.bytes2Hex(eqWrapper.eqData)))
                    val error: BeeError = getEqModelClient()!!.setEqIndexParameter(
                        eqIndex.mode,
                        eqIndex.eqIndex,
                        eqWrapper.sampleRate,
                        eqWrapper.eqData
                    )

                    if (error.code != 0) {
                        return error
                    }
                    // Only the wrapper matching the entry's sample rate is saved as hex, which
                    // saveParams_v2 later decodes.
                    if (eqWrapper.sampleRate == eqIndex.sampleRate) {
                        eqIndex.customizeEqData = DataConverter.bytes2Hex(eqWrapper.eqData)
                    }
                }
            }
            // Code 0 is returned only after every wrapper has been sent.
            return BeeError(0)
        }
        ZLogger.d("invalid params, eqWrappers can not be null or empty")
        return BeeError(
            1,
            "calculate eq failed"
        )
    }

    /**
     * 同步DSP AudioEq
     * @param eqIndex index info
     *
     * @param eqWrapper audioEq，用于同步下发至设备
     * @param saveEnabled 是否同步数据至本地
     */
    private fun syncDspAudioEq(
        eqIndex: EqIndexEntity,
        eqWrapper: EqWrapper,
        saveEnabled: Boolean
    ): BeeError {
        var error: BeeError? = null
        ZLogger.v(
            String.format("syncDspAudioEq:0x%02X, %s", eqWrapper.sampleRate, DataConverter.bytes2Hex(eqWrapper.eqData))
        )
        // eqModelClient must already be filled, since the field is read directly.
        if (eqModelClient != null) {
            error = eqModelClient!!.setEqIndexParameter(
                eqIndex.mode,
                eqIndex.eqIndex,
                eqWrapper.sampleRate,
                eqWrapper.eqData
            )
        }
        if (error != null && error.code == 0) {
            if (saveEnabled) {
                eqIndex.customizeEqData = DataConverter.bytes2Hex(eqWrapper.eqData)
            }
        }
        return error!!
    }

    /*设置调音参数 v1*/
    private fun saveParams(values: DoubleArray): Boolean {
        // Replaces the gains of the customized AudioEq with the ten values and writes them through
        // setAudioEq. It returns true even when the write fails, which is only logged.
        val eqIndex = MyEqIndex
        val audioEq = EqRepository.getCustomizeAudioEq(eqIndex)
        audioEq.setGains(values)
        val error: BeeError = setAudioEq(eqIndex, audioEq)
        if (error.code != 0) {
            Log.e(TAG, "saveParams:" + error.message)
        }else{
            Log.d(TAG, "saveParams ok")
        }
        return true
    }

    /*设置调音参数 v2*/
    private fun saveParams_v2(values: DoubleArray) : Boolean {
        // Decodes the curve from the entry's sample rate and stored hex, keeps its stage count,
        // frequencies and Q, and applies the new gains. Unlike setAudioEq it does not write
        // customizeEqData back, so each call starts again from the same stored data.
        val eqIndex = MyEqIndex
        val audioEq: AudioEq? = EqModelClient.getInstance().decodeAudioEq2(eqIndex.sampleRate, DataConverter.hex2Bytes(eqIndex.customizeEqData))
        ZLogger.v("saveParams_v2:" + audioEq)
        val eqData: ByteArray? = calculateEq(audioEq, values)
        if (eqData != null) {
            // Only the entry's own sample rate is sent; false on a device error.
            val error = EqModelClient.getInstance().setEqIndexParameter(eqIndex.mode, eqIndex.eqIndex, eqIndex.sampleRate, eqData)
            if (error.code != 0) {
                return false
            }else{
                Log.d(TAG, "saveParams_v2 ok")
            }
            return true
        }
        return false
    }

    /**
     * Returns null when audioEq is null, when no wrapper comes back, or when the calculation
     * throws. Only the first wrapper's data is used.
     */
    private fun calculateEq(audioEq: AudioEq?, gains: DoubleArray?): ByteArray? {
        var eqData: ByteArray? = null
        if (audioEq == null) {
            ZLogger.d("audioEq == null")
            return null
        }
        try {
            val info =
                """
                    gains: ${Arrays.toString(gains)}
                    freq: ${Arrays.toString(audioEq.getFreq())}
                    q: ${Arrays.toString(audioEq.getQ())}
                """.trimIndent()
            ZLogger.v(info)

            val eqWrappers = getEqModelClient()!!.calculateEqWrapper(
                0.0,
                audioEq.getStageNum(),
                gains,
                audioEq.getFreq(),
                audioEq.getQ()
            )
            if (eqWrappers != null && eqWrappers.size > 0) {
                eqData = eqWrappers.get(0).eqData
            } else {
                ZLogger.d("eqWrappers is null or empty")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ZLogger.e(e.toString())
        }
        return eqData
    }

    /**
     * State and service changes both go through checkState. A connection change with a null device
     * pushes DISCONNECTED; with a device, it is only logged.
     */
    private val mManagerCallback: BumblebeeCallback = object : BumblebeeCallback() {
        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            checkState()
        }

        override fun onServiceConnectionStateChanged(status: Boolean) {
            super.onServiceConnectionStateChanged(status)
            Log.d(TAG, "status=$status")
            checkState()
        }

        override fun onConnectionStateChanged(
            device: BluetoothDevice?, connectType: Int,
            state: Int
        ) {
            super.onConnectionStateChanged(device, connectType, state)
            if (device != null) {
                Log.d(TAG, "onConnectionStateChanged device:${device.name}")
            }else{
                Log.d(TAG, "onConnectionStateChanged device:null ,connectType:${connectType} ,state:${state}")
                upConnectedStatus(STATE_DEVICE_DISCONNECTED)
            }
        }

        override
        fun onDeviceInfoChanged(deviceInfo: DeviceInfo?, indicator: Int) {
            super.onDeviceInfoChanged(deviceInfo, indicator)
            Log.d(TAG, "onDeviceInfoChanged:${indicator}")
            // Indicator 69 updates gamingMode, pushes status, then runs updataEqEntryIndex to move
            // EQ to the gaming or normal entry.
            if (indicator == 69) {
                if(deviceInfo != null) {
                    Log.d(TAG, "游戏模式状态:${deviceInfo.gamingModeState.toInt()}")
                    gamingMode = deviceInfo.gamingModeState == 1
                    upStatus()
                    updataEqEntryIndex()
                }
            }else if (indicator == 49) {
                if(deviceInfo !=null){
                    Log.d(TAG, "ANC状态:${deviceInfo.ancStatus.toInt()}")
                    ancStatus = deviceInfo.ancStatus  == 1
                    if(ancStatus){
                        getAncStatus()
                    }
                    upStatus()
                }
            }else if (indicator == 48) {
                if(deviceInfo != null) {
                    val ancGroup = deviceInfo.ancGroup.activeGroupIndex
                    val ancMode = deviceInfo.ancGroup.groupNum
                    isSupportAdaptiveANC = ( ancMode == 3)
                    Log.d(TAG, "ANC MODE状态:${ancGroup}")
                    if (ancGroup == 0) {
                        upAncMode(1)
                    } else if (ancGroup == 1) {
                        upAncMode(2)
                    } else if (ancGroup == 2) {
                        upAncMode(3)
                    }
                }
            }else if (indicator == 51) {
                if(deviceInfo != null) {
                    Log.d(TAG, "APT状态:${deviceInfo.llAptStatus.toInt()}")
                    if( isDspApt ) {
                        return
                    }

                    aptStatus = (deviceInfo.llAptStatus  == 1)
                    upStatus()
                }
            }else if (indicator == 9) {
                if (deviceInfo != null) {
                    Log.d(TAG, "DSP APT状态:${deviceInfo.audioPassthroughStatus.toInt()}")
                    if( !isDspApt ) {
                        return
                    }

                    aptStatus = (deviceInfo.audioPassthroughStatus  == 1)
                    upStatus()
                }
            }
        }
    }

    /**
     * Always returns 0. Throws if onCreate has not created the recorder yet.
     */
    fun startRecord() : Int {
        Log.d(TAG, "开始录音")
        voiceRecorder!!.start()
        return 0
    }

    /**
     * The push methods below post invokeMethod without a result callback, and each drops the call
     * silently if methodChannel is null.
     */
    fun upConnectedStatus(status: Int){
        Log.d(TAG, "updateConnectedStatus:${status}")
        mainHandler!!.post {
            methodChannel?.invokeMethod("updateConnectedStatus",status)
        }
    }

    /**
     * Dart must listen for the method name "updateupAncMode" exactly as written.
     */
    fun upAncMode(mode:Int){
        Log.d(TAG, "updateupAncMode")
        mainHandler!!.post {
            methodChannel?.invokeMethod("updateupAncMode",mode)
        }
    }

    /**
     * The map is built before posting, so Dart receives the three flags as they were at call time.
     */
    fun upStatus(){
        val resultMap = mapOf(
            "ancStatus" to ancStatus,
            "aptStatus" to aptStatus,
            "gamingMode" to gamingMode,
        )
        mainHandler!!.post {
            methodChannel?.invokeMethod("updateStatus",resultMap)
        }
    }

    /**
     * "status" holds a STATE_OTA_* code, "val" the progress and "str" the error text.
     */
    fun upOtaStatus(step: Int, str:String, value:Int){
        val resultMap = mapOf(
            "status" to step,
            "val" to value,
            "str" to str,
        )
        mainHandler!!.post {
            methodChannel?.invokeMethod("upOtaStatus",resultMap)
        }
    }

    fun onUpImageVersion(v1: String, v2: String, v3: String){
        val resultMap = mapOf(
            "v1" to v1,
            "v2" to v2,
            "v3" to v3,
        )
        mainHandler!!.post {
            methodChannel?.invokeMethod("onUpImageVersion",resultMap)
        }
    }



    /**
     * Synchronized on the activity, so calls from onStart and from manager callbacks do not
     * interleave. It acts only when the manager has a current device.
     */
    @Synchronized
    private fun checkState() {
        try {
            ZLogger.v(
                String.format(
                    "checkState, connState=0x%04X, state=%d", getBeeProManager().getConnState(), getBeeProManager().state
                )
            )
            if (getBeeProManager().getCurDevice() != null) {
                // State 257 pushes CONNECTING and 264 runs loadData before pushing CONNECTED.
                // State 260 and any other state push nothing.
                when (getBeeProManager().getState()) {
                    257 -> {
                        upConnectedStatus(STATE_DEVICE_CONNECTING)
                    }
                    264 -> {
                        ZLogger.v("enter device page")
                        loadData()
                        upConnectedStatus(STATE_DEVICE_CONNECTED)
                    }
                    260 -> {}
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ZLogger.e(e.toString())
        }
    }
}
