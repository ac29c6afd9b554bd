/*
 * Connects Flutter's Dart side to the Bluetooth code. Attaching builds one MiBleSdkHandler and
 * routes each call on the "ew_mi_bluetooth" method channel to it by method name. It also hands the
 * sink of each event channel to three listener setters on that handler, so one Dart stream carries
 * the events of all three. Attaching initializes the VN, CT and B2500 helpers, and detaching
 * unregisters them before it drops the channel handlers and the handler. Calls that arrive while
 * no handler is set, and names not in the table, are answered with notImplemented.
 */
package com.example.ew_mi_bluetooth

import android.content.Context

import androidx.annotation.NonNull

import com.privedex.bluetoothb2500lib.B2500BluetoothHelp
import com.privedex.bluetoothvnlib.VNBluetoothHelp
import com.privedex.ct.CTBluetoothHelp

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The class that the Flutter engine loads: it creates MiBleSdkHandler, hands it the method calls
 * of the "ew_mi_bluetooth" channel and the sinks of the two event channels, and registers the
 * helpers for the phone's Bluetooth switch.
 */
class EwMiBluetoothPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Kept so that onDetachedFromEngine can reach the same helpers through getInstance to
     * unregister them; it is null again once detached.
     */
    private var context: Context? = null
    /**
     * Set to null on detach, which makes onMethodCall answer notImplemented instead of reaching a
     * handler from an earlier attach.
     */
    private var handler: MiBleSdkHandler? = null
    private var channel: MethodChannel? = null
    private var connectChannel: EventChannel? = null
    private var deviceChannel: EventChannel? = null

    override fun onAttachedToEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        // One handler serves the method channel and both event channels, so listeners set through
        // the streams and commands sent through calls reach the same object.
        val handler = MiBleSdkHandler(context)
        this.context = context
        this.handler = handler
        channel = MethodChannel(binding.binaryMessenger, "ew_mi_bluetooth")
        channel!!.setMethodCallHandler(this)
        connectChannel = EventChannel(binding.binaryMessenger, "ew_mi_bluetooth/connect")
        // When Dart listens on the connect stream, its one sink goes to all three connect listener
        // setters; the device stream below works the same way with the device setters.
        connectChannel!!.setStreamHandler(streamTo(handler::setBleConnectListener,
            handler::setCtBleConnectListener, handler::setHMBleConnectListener))
        deviceChannel = EventChannel(binding.binaryMessenger, "ew_mi_bluetooth/device")
        deviceChannel!!.setStreamHandler(streamTo(handler::setDeviceListener,
            handler::setCtDeviceListener, handler::setHMDeviceListener))
        // Nothing else registers the receivers that turn the phone's Bluetooth switch into the
        // phoneBleStatus events.
        VNBluetoothHelp.getInstance(context).initialize()
        CTBluetoothHelp.getInstance(context).initialize()
        B2500BluetoothHelp.getInstance(context).initialize()
    }

    /** Hands the sink of a stream that Dart starts listening to to each of the listeners. */
    private fun streamTo(vararg listeners: (EventChannel.EventSink) -> Unit) = object : EventChannel.StreamHandler {
        // Runs on every listen, so a new listen hands the new sink to every listener again.
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            listeners.forEach { it(events) }
        }

        // Cancelling leaves the listeners holding the last sink they were given; nothing is taken
        // back here.
        override fun onCancel(arguments: Any?) {
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Skipped when attach never ran, since context is set only there.
        context?.let {
            VNBluetoothHelp.getInstance(it).unRegister()
            CTBluetoothHelp.getInstance(it).unRegister()
            B2500BluetoothHelp.getInstance(it).unRegister()
        }
        // Removing the handlers stops further calls and listens on these channels from reaching
        // this instance.
        channel?.setMethodCallHandler(null)
        connectChannel?.setStreamHandler(null)
        deviceChannel?.setStreamHandler(null)
        context = null
        handler = null
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        // Before attach or after detach the handler is null and the call gets notImplemented, the
        // same answer as an unknown name.
        val handler = handler ?: return result.notImplemented()
        // Names must match exactly, case included. The CT scan, stop-scan, disconnect and status
        // calls pass only result, because those handler methods take no call.
        when (call.method) {
            "cleanBleConnectListener" -> handler.cleanBleConnectListener(call, result)
            "cleanDeviceListener" -> handler.cleanDeviceListener(call, result)
            "scan" -> handler.scan(call, result)
            "stopScan" -> handler.stopScan(call, result)
            "connect" -> handler.connect(call, result)
            "disConnect" -> handler.disConnect(call, result)
            "getWifiStatus" -> handler.getWifiStatus(call, result)
            "sendWifiInfo" -> handler.sendWifiInfo(call, result)
            "disconnectWifi" -> handler.disconnectWifi(call, result)
            "getModule" -> handler.getModule(call, result)
            "deviceSelfTest" -> handler.deviceSelfTest(call, result)
            "scanCtDevice" -> handler.scanCtDevice(result)
            "stopScanCtDevice" -> handler.stopScanCtDevice(result)
            "connectCtDevice" -> handler.connectCtDevice(call, result)
            "disConnectCtDevice" -> handler.disConnectCtDevice(result)
            "connectCtDeviceWifi" -> handler.connectCtDeviceWifi(call, result)
            "getCtWifiConnectStatus" -> handler.getCtWifiConnectStatus(result)
            "configCTSlaveSN" -> handler.configCTSlaveSN(call, result)
            "scanHM" -> handler.scanHM(call, result)
            "stopScanHM" -> handler.stopScanHM(call, result)
            "connectHMBle" -> handler.connectHMBle(call, result)
            "disConnectHMBle" -> handler.disConnectHMBle(call, result)
            "connectHMWifi" -> handler.connectHMWifi(call, result)
            "getHMWifiConnectResult" -> handler.getHMWifiConnectResult(call, result)
            "setHMDischargeThreshold" -> handler.setHMDischargeThreshold(call, result)
            "hmChargingSetting" -> handler.hmChargingSetting(call, result)
            "hmReadDischargePeriod" -> handler.hmReadDischargePeriod(call, result)
            "hmDischargePeriod" -> handler.hmDischargePeriod(call, result)
            "hmDischargeAuto" -> handler.hmDischargeAuto(call, result)
            "hmReadPara" -> handler.hmReadPara(call, result)
            "hmReadDeviceInfo" -> handler.hmReadDeviceInfo(call, result)
            "hmSetServer" -> handler.hmSetServer(call, result)
            "hmSyncTimeOffset" -> handler.hmSyncTimeOffset(call, result)
            else -> result.notImplemented()
        }
    }
}
