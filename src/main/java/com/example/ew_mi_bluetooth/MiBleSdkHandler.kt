/*
 * Bridges a Flutter plugin to three Bluetooth helper libraries: VNBluetoothHelp, CTBluetoothHelp
 * and B2500BluetoothHelp, each fetched through getInstance(context) on every use. The
 * set...Listener methods register callbacks that turn scan hits, adapter changes, connection
 * changes and device replies into JSON strings. Each string has a "method" key and usually a
 * "value" key, and is posted through sendChannelEvent to a Flutter EventSink. The other methods
 * serve MethodChannel calls: they send one command to the matching helper and answer success(null)
 * at once, so any device reply comes later as an event. Scan callbacks fill bleList, ctBleList and
 * hmBleList, and the connect methods search these by device name, so listeners must be set and a
 * scan run before connecting.
 */
package com.example.ew_mi_bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.util.Log

import androidx.annotation.NonNull

import com.privedex.bluetoothb2500lib.B2500BluetoothHelp
import com.privedex.bluetoothb2500lib.B2500Listener
import com.privedex.bluetoothb2500lib.entity.BleDeviceBean
import com.privedex.bluetoothprimitivelib.BluetoothStateListener
import com.privedex.bluetoothvnlib.VNBluetoothHelp
import com.privedex.bluetoothvnlib.constant.VNRequestCode
import com.privedex.bluetoothvnlib.entity.DeviceInfoData
import com.privedex.bluetoothvnlib.entity.DeviceStatusData
import com.privedex.bluetoothvnlib.entity.RequestAccountInfoData
import com.privedex.bluetoothvnlib.entity.RequestWifiData
import com.privedex.bluetoothvnlib.entity.base.RequestData
import com.privedex.bluetoothvnlib.listener.VNListener
import com.privedex.ct.CTBluetoothHelp
import com.privedex.ct.constant.CTRequestCode
import com.privedex.ct.entity.DeviceCTData
import com.privedex.ct.entity.RequestModuleConfigData
import com.privedex.ct.entity.RequestRWWingmanData
import com.privedex.ct.listener.CTListener

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.time.ZonedDateTime

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no Flutter channel of its own. The caller passes an EventSink to each set...Listener
 * method, and a MethodCall and Result to each command method. The context is used only to obtain
 * the helper instances.
 */
class MiBleSdkHandler constructor(context: Context) {

    companion object {
        const val TAG = "MiBleSdkHandler"
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs this
     * object, so the object must be created on a thread with a Looper, normally the main thread.
     * Flutter expects EventSink calls on its platform thread, and posting through this handler
     * lets helper callbacks from any thread reach the sink there.
     */
    private val handler = Handler()

    private val context: Context
    /**
     * VN devices whose name starts with "VN", added by the scan callback. BluetoothDevice equality
     * is by hardware address, so repeated scan hits of one device keep a single entry. Cleared on
     * adapter on/off and in cleanBleConnectListener.
     */
    var bleList = HashSet<BluetoothDevice>()
    /**
     * CT devices whose name starts with "CT". This list is cleared only on an adapter on/off
     * change, never on disconnect.
     */
    var ctBleList = HashSet<BluetoothDevice>()
    /**
     * HM devices whose name starts with "HM_B2500", kept at one entry per name by the scan
     * callback. Cleared on adapter on/off and in disConnectHMBle.
     */
    var hmBleList = HashSet<BluetoothDevice>()
    /**
     * Set only by the VN connection callback on STATE_CONNECTED. While it is non-null, connect and
     * disConnect compare against this device alone instead of bleList.
     */
    private var connectedBleDevice: BluetoothDevice? = null

    init {
        this.context = context
    }

    /**
     * Posting instead of calling the sink directly keeps every emit on the handler's thread, and
     * tasks run in the order they were posted. A null sink makes the posted task do nothing.
     */
    fun sendChannelEvent(event: EventChannel.EventSink?, data: String?) {
        handler.post { event?.success(data) }
    }

    /**
     * Registers the VN scan listener and the VN adapter/connection listener. Both capture
     * eventSink, so all their events go to the sink passed here.
     */
    fun setBleConnectListener(eventSink: EventChannel.EventSink?) {
        Log.e(TAG, "*** setBleConnectListener ***")
        VNBluetoothHelp.getInstance(context).setBluetoothScanListener(object :
            com.privedex.bluetoothprimitivelib.BluetoothScanListener {
            // Only this BluetoothDevice overload reports VN devices; the ScanResult and batch
            // overloads just log. A device with no name is skipped. Every hit sends a "scan"
            // event, even for a device already in bleList, so the Dart side may see the same name
            // many times.
            override fun onScanDevice(bluetoothDevice: BluetoothDevice?) {
                if (bluetoothDevice == null) return
                val data = JSONObject()
                try {
                    if (bluetoothDevice.name != null && bluetoothDevice.name.startsWith("VN")) {
                        data.put("value", bluetoothDevice.name)
                        data.put("method", "scan")
                        bleList.add(bluetoothDevice)
                        Log.e(TAG, data.toString())
                        Log.e(TAG, bleList.size.toString())
                        sendChannelEvent(eventSink, data.toString())
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Only logs. VN discovery depends entirely on the BluetoothDevice overload above.
            override fun onScanDevice(result: ScanResult?) {
                Log.d("", result.toString())
            }

            override fun onBatchScanResults(results: List<ScanResult?>?) {
                Log.d("", results.toString())
            }

            // A scan failure is only logged. The error code is not forwarded, so Dart gets no
            // event for it.
            override fun onScanFailed(errorCode: Int) {
                Log.d("", "blu scan failed")
            }
        })
        VNBluetoothHelp.getInstance(context).setBluetoothStateListener(object:
            BluetoothStateListener {
            // Only STATE_ON and STATE_OFF produce events. Transitional adapter states fall through
            // the when without sending anything. Both branches drop bleList and
            // connectedBleDevice, so a later connect can only match devices seen after the change.
            override fun BluetoothStateChange(state: Int) {
                val data: JSONObject = JSONObject()
                try {
                    Log.d("MiBleSdkHandler", state.toString())
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            // Bluetooth Phone is On
                            bleList.clear()
                            connectedBleDevice = null
                            data.put("value", 1)
                            data.put("method", "phoneBleStatus")
                            Log.e(TAG, data.toString())
                            sendChannelEvent(eventSink, data.toString())
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            // Bluetooth Phone is Off
                            bleList.clear()
                            connectedBleDevice = null
                            data.put("value", 0)
                            data.put("method", "phoneBleStatus")
                            Log.e(TAG, data.toString())
                            sendChannelEvent(eventSink, data.toString())
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // For states other than connected and disconnected, such as connecting, no "value" key
            // is put. The "connect" event is still sent, carrying only "method".
            override fun BluetoothConnectStateChange(gatt: BluetoothGatt?, newState: Int) {
                val data: JSONObject = JSONObject()
                try {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            data.put("value", 1)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            data.put("value", 0)
                        }
                    }
                    // Only the connected state records the device; every other state, including
                    // intermediate ones, clears it so that connect and disConnect fall back to
                    // searching bleList.
                    connectedBleDevice = if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt!!.device
                    } else {
                        null
                    }
                    data.put("method", "connect")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun BluetoothDeviceType(type: Int) {
                Log.d("", "BluetoothDeviceType$type")
            }

            override fun results(result: Boolean) {
                Log.d("", "Bluetooth State Listen Result:$result")
            }
        })
    }
    /**
     * Drops the VN scan results and the recorded device, and detaches both VN listeners by setting
     * them to null. CT and HM listeners and lists are left untouched. The MethodCall is not read.
     */
    fun cleanBleConnectListener(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** cleanBleConnectListener ***")
        bleList.clear()
        connectedBleDevice = null
        VNBluetoothHelp.getInstance(context).setBluetoothScanListener(null)
        VNBluetoothHelp.getInstance(context).setBluetoothStateListener(null)
        result.success(null)
    }

    /**
     * Registers the VN device listener; each handled callback becomes one event on eventSink.
     * Callbacks with empty bodies, such as CommandFail, WiFiClear, DeviceProductCode, DeviceNum
     * and WiFiSsid, send nothing, so a failed command reaches Dart as no event at all.
     */
    fun setDeviceListener(eventSink: EventChannel.EventSink?) {
        Log.e(TAG, "*** setDeviceListener ***")
        VNBluetoothHelp.getInstance(context).setVNChangeListener(object : VNListener {
            // Carries no value. It only tells Dart that the helper reported its service as ready.
            override fun DeviceServiceSuccess() {
                val data: JSONObject = JSONObject()
                try {
                    data.put("method", "deviceServiceSuccess")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }


            override fun CommandFail(status: Int) {


            }

            override fun MqttServer(server: String?) {
                Log.d("", server.toString())
            }

            // Forwards the raw wifiState code unchanged. The event uses the same name as the
            // getWifiStatus command, so Dart can pair it with that call.
            override fun WiFiState(wifiState: Int) {
                val data: JSONObject = JSONObject()
                try {
                    data.put("value", wifiState)
                    data.put("method", "getWifiStatus")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Forwards the raw connect-state code unchanged under a separate method name from
            // WiFiState. Dart can therefore tell the two codes apart.
            override fun WiFiConnectState(wifiConnectState: Int) {
                val data: JSONObject = JSONObject()
                try {
                    data.put("value", wifiConnectState)
                    data.put("method", "getWifiConnectStatus")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // The value is always 1. No failure variant of this event exists here.
            override fun WiFiDisConnect() {
                val data: JSONObject = JSONObject()
                try {
                    data.put("value", 1)
                    data.put("method", "disconnectWifi")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun WiFiClear() {

            }

            // Each version field is scaled by 0.1, so a raw 12 arrives as a double of about 1.2,
            // possibly with floating-point noise. max_power is passed unscaled. The result nests
            // as {"method":"getModule","value":{"versionInfo":{...}}}, one level deeper than most
            // events.
            override fun DeviceInfo(deviceInfoData: DeviceInfoData) {
                val data = JSONObject()
                try {
                    val versionInfoData = JSONObject()
                    versionInfoData.put(
                        "mainChipHardware", deviceInfoData.main_control_hardware * 0.1
                    )
                    versionInfoData.put(
                        "mainChipSoftware", deviceInfoData.main_control_software * 0.1
                    )
                    versionInfoData.put(
                        "networkChipHardware", deviceInfoData.wifi_hardware * 0.1
                    )
                    versionInfoData.put(
                        "networkChipSoftware", deviceInfoData.wifi_software * 0.1
                    )
                    versionInfoData.put(
                        "ratedPower", deviceInfoData.max_power
                    )
                    data.put("versionInfo", versionInfoData)
                    val resultData: JSONObject = JSONObject()
                    resultData.put("value", data)
                    resultData.put("method", "getModule")
                    Log.e(TAG, resultData.toString())
                    sendChannelEvent(eventSink, resultData.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun DeviceProductCode(productCode: String) {

            }

            override fun DeviceNum(deviceNum: String) {
            }

            override fun AccountInfo(data: RequestAccountInfoData?) {
                Log.d("", data.toString())
            }

            override fun WiFiSsid(value: String) {
            }

            override fun FactoryStatus(status: Int, data: Int) {
                Log.d("", status.toString())
            }

            // Builds one selfTest entry per element of vnDataList. join_state and out_state become
            // booleans that are true only when the value is exactly 1, so 1 gives true and 0 or 2
            // give false. groupsCount comes from vn_sum and is not checked against the list
            // length.
            override fun RunningStatus(deviceStatusData: DeviceStatusData) {
                val data = JSONObject()
                try {
                    val valueData = JSONObject()
                    valueData.put("gridVoltage", deviceStatusData.voltage)
                    valueData.put("gridFrequency", deviceStatusData.grid_frequency)
                    valueData.put("signal", deviceStatusData.networking_strength)
                    valueData.put("groupsCount", deviceStatusData.vn_sum)
                    val deviceVNDataList = deviceStatusData.vnDataList
                    val selfTestDataArray = ArrayList<JSONObject>()
                    // An empty vnDataList yields an empty selfTestDataArray. The event is still
                    // sent.
                    for (deviceVNData in deviceVNDataList) {
                        val selfTestData = JSONObject()
                        selfTestData.put("state", deviceVNData.running_state)
                        selfTestData.put("isSatisfyGridConnectOutput", deviceVNData.join_state == 1)
                        selfTestData.put("isOutput", deviceVNData.out_state == 1)
                        selfTestData.put("outputPower", deviceVNData.out_power)
                        selfTestData.put("inputVoltage", deviceVNData.in_voltage)
                        selfTestData.put("inputCurrent", deviceVNData.in_current)
                        selfTestData.put("temp", deviceVNData.temperature)

                        // Warning and error codes are wrapped as {"code":…,"isAll":false}. isAll
                        // is never true on this path.
                        val warnData = JSONObject()
                        warnData.put("code", deviceVNData.warn)
                        warnData.put("isAll", false)
                        selfTestData.put("selfTestWarn", warnData)

                        val errorData = JSONObject()
                        errorData.put("code", deviceVNData.error)
                        errorData.put("isAll", false)
                        selfTestData.put("selfTestError", errorData)
                        selfTestDataArray.add(selfTestData)
                    }
                    // Android's JSONObject.put stores a plain list as is and writes it as its
                    // toString text, so the list goes in as a JSONArray to arrive as a JSON array.
                    valueData.put("selfTestDataArray", JSONArray(selfTestDataArray))
                    data.put("value", valueData)
                    data.put("method", "deviceSelfTest")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Detaches only the VN device listener. The VN scan and connection listeners set by
     * setBleConnectListener stay in place.
     */
    fun cleanDeviceListener(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** cleanDeviceListener ***")
        VNBluetoothHelp.getInstance(context).setVNChangeListener(null)
        result.success(null)
    }

    /**
     * Starts a VN scan without stopping one first, unlike the CT and HM scan methods. Hits reach
     * Dart only through the scan listener registered in setBleConnectListener.
     */
    fun scan(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** scan ***")
        VNBluetoothHelp.getInstance(context).startScan()
        result.success(null)
    }

    fun stopScan(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** stopScan ***")
        VNBluetoothHelp.getInstance(context).stopScan()
        result.success(null)
    }

    /**
     * Looks up the device by name. When connectedBleDevice is set, only that device is compared,
     * and a different name ends without connecting and without searching bleList. Otherwise the
     * first bleList entry with that name is connected. For example, with nothing connected after
     * scanning "VN01" and "VN02", connect("VN02") connects the second; while "VN01" is connected,
     * connect("VN02") does nothing. A non-String argument or a miss still gets success(null), so
     * the caller cannot tell a miss from a started connection.
     */
    fun connect(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** connect ***")
        if (call.arguments is String) {
            var bluetoothDevice: BluetoothDevice? = null
            if (connectedBleDevice != null){
                bluetoothDevice = connectedBleDevice
                if(bluetoothDevice!!.name == call.arguments){
                    VNBluetoothHelp.getInstance(context).connect(bluetoothDevice)
                    // The call is answered at once; the Dart side gets the outcome later through
                    // the "connect" event.
                    result.success(null)
                    return
                }
            }else{
                // HashSet iteration order is unspecified, so "first" means first in iteration
                // order. That matters only if two scanned devices share a name.
                for (bluetoothDevice in bleList) {
                    println("""bluetoothDevice：$bluetoothDevice""")
                    if (bluetoothDevice.name == call.arguments) {
                        VNBluetoothHelp.getInstance(context).connect(bluetoothDevice)
                        result.success(null)
                        return
                    }
                }
            }

        }
        result.success(null)
    }

    /**
     * Uses the same name lookup as connect, but unpair() takes no device. The match only decides
     * whether unpair is called at all. connectedBleDevice is not cleared here; the connection
     * callback clears it once it reports a non-connected state.
     */
    fun disConnect(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** disConnect ***")
        if (call.arguments is String) {
            var bluetoothDevice: BluetoothDevice? = null
            if (connectedBleDevice != null){
                bluetoothDevice = connectedBleDevice
                if(bluetoothDevice!!.name == call.arguments){
                    VNBluetoothHelp.getInstance(context).unpair()
                    result.success(null)
                    return
                }
            }else{
                for (bluetoothDevice in bleList) {
                    println("""bluetoothDevice：$bluetoothDevice""")
                    if (bluetoothDevice.name == call.arguments) {
                        VNBluetoothHelp.getInstance(context).unpair()
                        result.success(null)
                        return
                    }
                }
            }

        }
        result.success(null)
    }

    /**
     * Sends a bare WIFI_CHECK_REQUEST with no payload. Any answer comes back through the VN device
     * listener, if setDeviceListener has run.
     */
    fun getWifiStatus(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** getWifiStatus ***")
        VNBluetoothHelp.getInstance(context).request(RequestData(VNRequestCode.WIFI_CHECK_REQUEST.toByte()))
        result.success(null)
    }

    fun sendWifiInfo(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** sendWifiInfo ***")
        // Both keys must be present, or nothing is sent. hasArgument checks presence only, so a
        // key mapped to null still passes and null reaches ssid or password.
        if (!call.hasArgument("wifiName") || !call.hasArgument("password")) {
            result.success(null)
        } else {
            var wifiName = call.argument<String>("wifiName");
            println(wifiName)

            // RequestWifiData is built with WIFI_CONNECT_REQUEST and filled with the SSID and
            // password before being sent over the VN connection.
            val requestWifiData = RequestWifiData(VNRequestCode.WIFI_CONNECT_REQUEST.toByte())
            requestWifiData.ssid = call.argument("wifiName")
            requestWifiData.password = call.argument("password")
            VNBluetoothHelp.getInstance(context).request(requestWifiData)


            result.success(null)
        }
    }

    /**
     * Bare request with no payload. The WiFiDisConnect callback is the one that emits
     * "disconnectWifi" events.
     */
    fun disconnectWifi(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** disconnectWifi ***")
        VNBluetoothHelp.getInstance(context).request(RequestData(VNRequestCode.WIFI_DISCONNECT_REQUEST.toByte()))
        result.success(null)
    }

    /**
     * Bare request with no payload. The DeviceInfo callback reports under the same method name,
     * "getModule".
     */
    fun getModule(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** getModule ***")
        VNBluetoothHelp.getInstance(context).request(RequestData(VNRequestCode.DEVICE_INFO_READ_REQUEST.toByte()))
        result.success(null)
    }

    /**
     * Bare request with no payload. The RunningStatus callback reports under the same method name,
     * "deviceSelfTest".
     */
    fun deviceSelfTest(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "*** deviceSelfTest ***")
        VNBluetoothHelp.getInstance(context).request(RequestData(VNRequestCode.DEVICE_STATE_REQUEST.toByte()))
        result.success(null)
    }

    /* CT */
    fun setCtBleConnectListener(eventSink: EventChannel.EventSink) {
        // Registers the CT scan and adapter/connection listeners. CT discovery uses the ScanResult
        // overload, unlike the BluetoothDevice overload used for VN. Names starting with "CT" are
        // added to ctBleList and sent as "scan" events, the same method name VN uses, so each sink
        // only ever sees the family it was registered for.
        CTBluetoothHelp.getInstance(context).setBluetoothScanListener(object :
            com.privedex.bluetoothprimitivelib.BluetoothScanListener {
            override fun onBatchScanResults(results: List<ScanResult>?) {
            }

            override fun onScanDevice(bluetoothDevice: BluetoothDevice?) {

            }

            override fun onScanFailed(errorCode: Int) {

            }

            override fun onScanDevice(result: ScanResult?) {
                if (result == null) return
                val data = JSONObject()
                try {
                    if (result.device.name != null && result.device.name.startsWith("CT")) {
                        data.put("value", result.device.name)
                        data.put("method", "scan")
                        ctBleList.add(result.device)
                        Log.e(TAG, data.toString())
                        Log.e(TAG, ctBleList.size.toString())
                        sendChannelEvent(eventSink, data.toString())
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        // Adapter events have the same shape as the VN ones but clear only ctBleList.
        // connectedBleDevice is not touched on this path.
        CTBluetoothHelp.getInstance(context).setBluetoothStateListener(object:
            BluetoothStateListener {
            override fun BluetoothStateChange(state: Int) {
                val data: JSONObject = JSONObject()
                try {
                    Log.d("MiBleSdkHandler", state.toString())
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            // Bluetooth Phone is On
                            ctBleList.clear()
                            data.put("value", 1)
                            data.put("method", "phoneBleStatus")
                            Log.e(TAG, data.toString())
                            sendChannelEvent(eventSink, data.toString())
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            // Bluetooth Phone is Off
                            ctBleList.clear()
                            data.put("value", 0)
                            data.put("method", "phoneBleStatus")
                            Log.e(TAG, data.toString())
                            sendChannelEvent(eventSink, data.toString())
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // As on the VN path, intermediate states send an event with only "method". No device
            // is recorded, so connectCtDevice always searches ctBleList.
            override fun BluetoothConnectStateChange(gatt: BluetoothGatt?, newState: Int) {
                val data: JSONObject = JSONObject()
                try {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            data.put("value", 1)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            data.put("value", 0)
                        }
                    }
                    data.put("method", "connect")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun BluetoothDeviceType(type: Int) {

            }

            override fun results(result: Boolean) {

            }
        })
    }
    /**
     * Registers the CT device listener. Only DeviceServiceSuccess, WiFiState, WiFiConnectState and
     * rwWingmanSN produce events; every other callback here has an empty body.
     */
    fun setCtDeviceListener(eventSink: EventChannel.EventSink) {
        CTBluetoothHelp.getInstance(context).setCTChangeListener(object : CTListener {
            override fun DeviceServiceSuccess() {
                val data: JSONObject = JSONObject()
                try {
                    data.put("method", "deviceServiceSuccess")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun CommandFail(status: Int) {

            }

            override fun WiFiState(wifiState: Int) {
                val data: JSONObject = JSONObject()
                try {
                    data.put("value", wifiState)
                    data.put("method", "getWifiStatus")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun readIp(ip: String?) {

            }

            override fun WiFiConnectState(stateCode: Int) {
                val data: JSONObject = JSONObject()
                try {
                    data.put("value", stateCode)
                    data.put("method", "getWifiConnectStatus")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun WiFiDisConnect() {

            }

            override fun WiFiClear() {

            }

            override fun MqttServer(server: String?) {
            }

            override fun ModuleConfig(configData: RequestModuleConfigData?) {

            }

            override fun ModuleCalibration(calibrated: Boolean) {

            }

            override fun DeviceInfo(deviceInfoData: com.privedex.ct.entity.DeviceInfoData?) {

            }

            override fun DeviceProductCode(code: String?) {

            }

            override fun DeviceNum(deviceNum: String?) {

            }

            override fun UserId(userId: String?) {

            }

            override fun accountInfo(accountInfo: com.privedex.ct.entity.RequestAccountInfoData?) {

            }

            // The value is the array serialized into a string, not a nested JSON array, so Dart
            // must decode it a second time. For example, sns ["A","B"] arrives as the string
            // "[\"A\",\"B\"]". When sns is null, the event has no "value" key.
            override fun rwWingmanSN(sns: Array<out String>?) {
                val data: JSONObject = JSONObject()
                try {
                    data.put("method", "slaveSNArrayResult")
                    if (sns != null) {
                        data.put("value", JSONArray(sns).toString())
                    }
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun WiFiSsid(ssid: String?) {

            }

            override fun DeviceProductNum(productCode: String?, productNum: String?) {

            }

            override fun RunningStatus(deviceStatusData: DeviceCTData?) {

            }
        })
    }
    /**
     * Stopping before starting makes each call restart CT scanning from a fresh state.
     */
    fun scanCtDevice(result: MethodChannel.Result) {
        CTBluetoothHelp.getInstance(context).stopScan()
        CTBluetoothHelp.getInstance(context).startScan()
        result.success(null)
    }
    fun stopScanCtDevice(result: MethodChannel.Result) {
        CTBluetoothHelp.getInstance(context).stopScan()
        result.success(null)
    }
    /**
     * arguments is compared with equals and has no type check, so a non-String argument never
     * matches a name. Such a call still gets success(null).
     */
    fun connectCtDevice(call: MethodCall, result: MethodChannel.Result) {
        // Only the first device in ctBleList with the requested name is connected; as with VN
        // connect, the call is answered at once on a match.
        for (bluetoothDevice in ctBleList) {
            if (bluetoothDevice.name == call.arguments) {
                CTBluetoothHelp.getInstance(context).connect(bluetoothDevice)
                result.success(null)
                return
            }
        }
        result.success(null)
    }
    /**
     * Unpairs with no name check and leaves ctBleList as it is. A later connectCtDevice can
     * therefore reuse the earlier scan results.
     */
    fun disConnectCtDevice(result: MethodChannel.Result) {
        CTBluetoothHelp.getInstance(context).unpair()
        result.success(null)
    }
    /**
     * Follows the same rule as sendWifiInfo: both keys must be present, and a key mapped to null
     * still passes. The request type comes from the CT library rather than the VN one.
     */
    fun connectCtDeviceWifi(call: MethodCall, result: MethodChannel.Result) {
        if (!call.hasArgument("wifiName") || !call.hasArgument("password")) {
            result.success(null)
        } else {
            val requestWifiData = com.privedex.ct.entity.RequestWifiData(CTRequestCode.WIFI_CONNECT_REQUEST.toByte())
            requestWifiData.ssid = call.argument("wifiName")
            requestWifiData.password = call.argument("password")
            CTBluetoothHelp.getInstance(context).request(requestWifiData)

            result.success(null)
        }
    }
    /**
     * Bare WIFI_CHECK_REQUEST to the CT helper. Any reply comes through the CT listener's
     * WiFiState or WiFiConnectState events, if setCtDeviceListener has run.
     */
    fun getCtWifiConnectStatus(result: MethodChannel.Result) {
        CTBluetoothHelp.getInstance(context).request(com.privedex.ct.entity.base.RequestData(CTRequestCode.WIFI_CHECK_REQUEST.toByte()))
        result.success(null)
    }

    /* HM */
    fun setHMBleConnectListener(eventSink: EventChannel.EventSink) {
        // Registers the HM scan and adapter/connection listeners. The safe call on name skips
        // unnamed devices. removeIf followed by add keeps one entry per name with the newest scan
        // result winning. For example, if two devices both advertise the same HM_B2500 name, only
        // the last one seen stays, and connectHMBle will pick it.
        B2500BluetoothHelp.getInstance(context).setBluetoothScanListener(object :
            com.privedex.bluetoothprimitivelib.BluetoothScanListener {
            override fun onScanDevice(bluetoothDevice: BluetoothDevice?) {

            }

            override fun onScanDevice(result: ScanResult?) {
                if (result == null) return
                val data = JSONObject()
                try {
                    Log.d("B2500BluetoothHelp", "${result.device.name}")
                    if (result.device.name?.startsWith("HM_B2500") == true) {
                        hmBleList.removeIf { it.name == result.device.name }
                        hmBleList.add(result.device)
                        data.put("value", result.device.name)
                        data.put("method", "scan")

                        sendChannelEvent(eventSink, data.toString())
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            }

            override fun onScanFailed(errorCode: Int) {

            }
        })
        // Same event shape as the VN and CT adapter listeners, but clears only hmBleList.
        B2500BluetoothHelp.getInstance(context).setBluetoothStateListener(object:
            BluetoothStateListener {
            override fun BluetoothStateChange(state: Int) {
                val data: JSONObject = JSONObject()
                try {
                    Log.d("MiBleSdkHandler", state.toString())
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            // Bluetooth Phone is On
                            hmBleList.clear()
                            data.put("value", 1)
                            data.put("method", "phoneBleStatus")
                            Log.e(TAG, data.toString())
                            sendChannelEvent(eventSink, data.toString())
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            // Bluetooth Phone is Off
                            hmBleList.clear()
                            data.put("value", 0)
                            data.put("method", "phoneBleStatus")
                            Log.e(TAG, data.toString())
                            sendChannelEvent(eventSink, data.toString())
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Same "connect" event shape as the other families; intermediate states send only
            // "method".
            override fun BluetoothConnectStateChange(gatt: BluetoothGatt?, newState: Int) {
                val data: JSONObject = JSONObject()
                try {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            data.put("value", 1)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            data.put("value", 0)
                        }
                    }
                    data.put("method", "connect")
                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun BluetoothDeviceType(type: Int) {

            }

            override fun results(result: Boolean) {

            }
        })
    }
    /**
     * Registers the HM device listener. BleDeviceInfo, DischargeStatus and DeviceStatusData build
     * their JSON outside any try/catch, so a JSONException there is not caught in this method. A
     * null ssid is sent as an empty string.
     */
    fun setHMDeviceListener(eventSink: EventChannel.EventSink) {
        B2500BluetoothHelp.getInstance(context).setB2500Listener(object : B2500Listener {
            override fun WiFiSsid(ssid: String?) {
                val data = JSONObject()
                try {
                    data.put("method", "getWifiSsid")
                    data.put("value", ssid?:"")

                    Log.e(TAG, data.toString())
                    sendChannelEvent(eventSink, data.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // If bleInfo or its deviceId is null, Android's JSONObject.put with a null value
            // removes the key. The event then arrives with only "method".
            override fun BleDeviceInfo(bleInfo: BleDeviceBean?) {
                Log.d("onMethodCall", "BleDeviceInfo: ${bleInfo?.toString()?:""}")
                val valueData = JSONObject()
                valueData.put("method", "hmGetDeviceId")
                valueData.put("value", bleInfo?.deviceId)
                sendChannelEvent(eventSink, valueData.toString())
            }

            override fun DischargeStatus(dischargeStatus: String?) {
                Log.d("onMethodCall", "${dischargeStatus?:""}")
                val valueData = JSONObject()
                valueData.put("method", "hmReadDischargePeriod")
                valueData.put("value", dischargeStatus?:"")
                sendChannelEvent(eventSink, valueData.toString())
            }

            // When deviceStatusData is null, every key falls back to its default: chargingSetting
            // 100, the four powers 0 and soc 0.0. That gives
            // {"chargingSetting":100,"pvPower1":0,"pvPower2":0,"outPower1":0,"outPower2":0,"soc":0.0}.
            // The event name matches the hmReadPara command.
            override fun DeviceStatusData(deviceStatusData: com.privedex.bluetoothb2500lib.entity.DeviceStatusData?) {
                Log.d("onMethodCall", "DeviceStatusData: ${deviceStatusData?.toString()?:""}")
                val setting = JSONObject().apply {
                    put("chargingSetting",deviceStatusData?.chargingMode?:100)
                    put("pvPower1",deviceStatusData?.pvInput1Power?:0)
                    put("pvPower2",deviceStatusData?.pvInput2Power?:0)
                    put("outPower1",deviceStatusData?.output1Power?:0)
                    put("outPower2",deviceStatusData?.output2Power?:0)
                    put("soc",deviceStatusData?.batteryRemaining?:0.0)
                }
                val data = JSONObject().apply {
                    put("method", "hmReadPara")
                    put("value", setting)
                }
                sendChannelEvent(eventSink, data.toString())
            }

        })
    }

    /**
     * Stopping before starting makes each call restart HM scanning. The MethodCall is not read.
     */
    fun scanHM(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        B2500BluetoothHelp.getInstance(context).stopScan()
        B2500BluetoothHelp.getInstance(context).startScan()
        result.success(null)
    }
    fun stopScanHM(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        B2500BluetoothHelp.getInstance(context).stopScan()
        result.success(null)
    }
    /**
     * arguments is compared with equals and has no type check. Because hmBleList holds at most one
     * device per name, find has at most one candidate. A null argument or a miss still answers
     * success(null) without connecting.
     */
    fun connectHMBle(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val targetDeviceName = call.arguments
        if (targetDeviceName != null) {
            val targetDevice = hmBleList.find { it.name == targetDeviceName }
            if (targetDevice != null) {
                B2500BluetoothHelp.getInstance(context).connect(targetDevice)
            }
        }
        result.success(null)
    }
    /**
     * Clearing hmBleList before unpairing means a new scan is needed before connectHMBle can find
     * any device again.
     */
    fun disConnectHMBle(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        hmBleList.clear()
        B2500BluetoothHelp.getInstance(context).unpair()
        result.success(null)
    }

    /**
     * A missing wifiName sends nothing. A missing password is sent as an empty string.
     */
    fun connectHMWifi(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val wifiName = call.argument<String>("wifiName")
        val password = call.argument<String>("password")
        if (wifiName != null) {
            B2500BluetoothHelp.getInstance(context).ew_configWifiWithB2500(wifiName, password ?: "")
        }
        result.success(null)
    }

    /**
     * Any SSID reply comes back through the HM device listener; its WiFiSsid callback is the one
     * that emits "getWifiSsid".
     */
    fun getHMWifiConnectResult(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        B2500BluetoothHelp.getInstance(context).ew_getSsidWithB2500()
        result.success(null)
    }

    /**
     * threshold is read as an Int. A missing or null value sends nothing but still answers
     * success(null).
     */
    fun setHMDischargeThreshold(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val threshold = call.argument<Int>("threshold")
        if (threshold != null) {
            B2500BluetoothHelp.getInstance(context).ew_configureThresholdWithB2500(threshold)
        }
        result.success(null)
    }

    /**
     * value is read as an Int and passed as the charging mode. A missing value sends nothing.
     */
    fun hmChargingSetting(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val value = call.argument<Int>("value")
        if (value != null) {
            B2500BluetoothHelp.getInstance(context).ew_setChargingModeWithB2500(value)
        }
        result.success(null)
    }

    /**
     * The DischargeStatus callback reports under the same method name, "hmReadDischargePeriod".
     */
    fun hmReadDischargePeriod(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        B2500BluetoothHelp.getInstance(context).ew_getDisChargingWithB2500()
        result.success(null)
    }

    /**
     * The string is passed to the helper as is; no format check is made here. A missing value
     * sends nothing.
     */
    fun hmDischargePeriod(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val value = call.argument<String>("value")
        if (value != null) {
            B2500BluetoothHelp.getInstance(context).ew_setDisChargingWithB2500(value)
        }
        result.success(null)
    }

    fun hmDischargeAuto(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        B2500BluetoothHelp.getInstance(context).ew_autoDisChargingWithB2500()
        result.success(null)
    }

    /**
     * The DeviceStatusData callback reports under the same method name, "hmReadPara", with the
     * defaults described there.
     */
    fun hmReadPara(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        B2500BluetoothHelp.getInstance(context).ew_getWorkStatusWithB2500()
        result.success(null)
    }

    /**
     * The BleDeviceInfo callback reports as "hmGetDeviceId", not under this method's name.
     */
    fun hmReadDeviceInfo(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        B2500BluetoothHelp.getInstance(context).ew_getB2500Info()
        result.success(null)
    }

    /**
     * Only "server" is sent to the device, and a missing one sends nothing.
     */
    fun hmSetServer(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val bleName = call.argument<String>("bleName")
        val server = call.argument<Int>("server")
        if (server != null) {
            B2500BluetoothHelp.getInstance(context).ew_setServerTypeWithB2500(server)
        }
        result.success(null)
    }

    /**
     * ZonedDateTime.now() uses the system clock and default time zone, so the device receives the
     * phone's local time together with its offset. On a phone set to UTC+2, for example, the log
     * shows "+02:00".
     */
    fun hmSyncTimeOffset(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val now = ZonedDateTime.now()
        Log.d("onMethodCall", "hmSyncTimeOffset: ${now.offset}")
        B2500BluetoothHelp.getInstance(context).ew_syncTimeWithB2500(now)
        result.success(null)
    }

    /**
     * Talks to CTBluetoothHelp, not the HM helper. When isWrite is absent or false, the request
     * goes out with no serial numbers set. When isWrite is true, the list is spread into setSns as
     * a vararg. Either way, any reply reaches Dart through rwWingmanSN as a "slaveSNArrayResult"
     * event.
     */
    fun configCTSlaveSN(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result){
        val isWrite = call.argument<Boolean>("isWrite")?:false
        val slaveSNArray = call.argument<List<String>>("slaveSNArray")
        val requestData = RequestRWWingmanData(CTRequestCode.RW_WINGMAN_SN.toByte())
        if (isWrite) {
            requestData.setSns(*slaveSNArray!!.toTypedArray())
        }
        CTBluetoothHelp.getInstance(context).request(requestData)
        result.success(null)
    }
}
