/*
 * Abstract base for Bluetooth LE helpers. The constructor takes the adapter from the system
 * BluetoothManager. initialize registers a receiver that passes adapter on/off changes to the
 * state listener. Each scan method sets at most one filter field, then starts an unfiltered
 * platform LE scan with one shared callback. That callback applies the filter and forwards matches
 * to the scan listener. Subclasses supply connect, disconnect and version; scanning does nothing
 * while the adapter is off, and unRegister should follow initialize.
 */
package com.privedex.bluetoothprimitivelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import com.privedex.bluetoothprimitivelib.utils.LogUtil;

import java.util.List;
import java.util.UUID;

/**
 * 低功耗蓝牙--连接基础类
 * （注意使用前连接前，先绑定设备以获取BluetoothDevice对象）
 * （注意已连接设备，在关闭应用进程后，需手动断开）
 */
public abstract class BaseBluetoothHelp {
    protected BluetoothAdapter mBluetoothAdapter;   //蓝牙适配器
    protected BluetoothLeScanner mLeScanner;
    private BluetoothManager bluetoothManager;
    /**
     * 调用unpair()主动断开时置为true，断开回调处理后重置为false
     */
    public boolean isAutoDisconnect = false;
    public BluetoothStateListener bluetoothStateListener;       //蓝牙状态变化广播观察者
    protected BluetoothScanListener bluetoothScanListener;       //蓝牙扫描结果观察者

    private BluetoothBroadcastReciver reciver;                  //蓝牙广播接收器
    /**
     * A single instance serves every start method and stopScan, because the platform stops only
     * the scan started with that same callback object; replacing it would leave a running scan
     * unstoppable.
     */
    private BtScanCallback scanCallback = new BtScanCallback();  //低功耗蓝牙--广播扫描回调

    /**
     * The start methods leave at most one of these three non-null. onScanResult checks them in the
     * order name, uuid, address; all null means every named device is forwarded.
     */
    private String btName;  //蓝牙名称，用于扫描时筛选
    private String uuid;  //蓝牙uuid，用于扫描时筛选
    private String address;   //蓝牙设备mac地址

    public Context context;
    /**
     * No receiver is registered here, so adapter state changes reach the listener only after
     * initialize.
     */
    public BaseBluetoothHelp(Context context) {
        this.context = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Pair each call with unRegister on the same object, since the receiver stays registered with
     * context until then.
     */
    public void initialize() {
        register();
    }

    /**
     * 注册BluetoothBroadcastReciver 广播监听者
     */
    private void register() {
        LogUtil.d("register");
        reciver = new BluetoothBroadcastReciver();
        // The filter subscribes to many actions, but onReceive handles only ACTION_STATE_CHANGED;
        // the rest are only logged.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙状态改变
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//搜索蓝牙设备的开始
        filter.addAction(BluetoothDevice.ACTION_FOUND);   //搜索到蓝牙设备
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜索蓝牙设备的结束
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//设备配对状态改变
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);//蓝牙连接状态改变
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//底层连接建立
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//底层连接断开

        filter.addAction(BluetoothDevice.ACTION_UUID);

        context.registerReceiver(reciver, filter);
    }

    /**
     * 注销BluetoothBroadcastReciver广播监听者
     */
    public void unRegister() {
        LogUtil.d("unRegister");
        // The null check and the reset below let unRegister run more than once; unregistering a
        // receiver twice would make the platform throw IllegalArgumentException.
        if (reciver != null) {
            context.unregisterReceiver(reciver);
            reciver = null;
        }
    }

    /**
     * 开始蓝牙广播扫描
     */
    public void startScan() {
        // When Bluetooth is off, this returns with no scan started and no callback to the
        // listener.
        if(!initLeScanner()){
            return;
        }
        LogUtil.d("start scan bluetooth");
        // Clearing all filters stops a filter from an earlier scan from applying to this one.
        btName = null;
        uuid = null;
        address = null;
        // No ScanFilter or ScanSettings are passed; every advertisement reaches onScanResult and
        // is filtered there.
        mLeScanner.startScan(scanCallback);
    }

    /**
     * 开始蓝牙广播扫描
     */
    public void startScanByName(String btName) {
        if(!initLeScanner()){
            return;
        }
        LogUtil.d("start scan bluetooth by btName = " + btName);
        // The name is compared with equals, so the match is exact and case-sensitive: "Sensor"
        // does not match a device named "Sensor-2".
        this.btName = btName;
        uuid = null;
        address = null;
        mLeScanner.startScan(scanCallback);
    }

    /**
     * 开始蓝牙广播扫描
     */
    public void startScanByUuid(String uuid) {
        if(!initLeScanner()){
            return;
        }
        LogUtil.d("start scan bluetooth by uuid = " + uuid);
        this.uuid = uuid;
        btName = null;
        address = null;
        mLeScanner.startScan(scanCallback);
    }

    /**
     * 开始蓝牙广播扫描
     */
    public void startScanByAddress(String address) {
        if(!initLeScanner()){
            return;
        }
        LogUtil.d("start scan bluetooth by address = " + address);
        // Compared with equals against getAddress, which returns upper-case colon-separated form,
        // so a lower-case address never matches.
        this.address = address;
        btName = null;
        uuid = null;
        mLeScanner.startScan(scanCallback);
    }

    /**
     * 取消扫描
     */
    public void stopScan() {
        LogUtil.d("stop scan bluetooth");
        // Also gated on the adapter being enabled: if Bluetooth was switched off first, the
        // platform stopScan is never called.
        if(!initLeScanner()){
            return;
        }
        mLeScanner.stopScan(scanCallback);
    }

    /**
     * Fetches the scanner lazily the first time the adapter is enabled and keeps it afterwards;
     * returns false while the adapter is disabled.
     */
    protected boolean initLeScanner() {
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }
        if (mLeScanner == null) {
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        return true;
    }

    /**
     * 低功耗蓝牙--广播扫描回调类
     */
    private class BtScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            ScanRecord scanRecord;
            BluetoothDevice bluetoothDevice = result.getDevice();
            LogUtil.d("scanResult, name = " + bluetoothDevice.getName() + ", address = " + bluetoothDevice.getAddress());

            // Runs before any filter, so devices with no name or address are dropped even from an
            // unfiltered scan.
            if (bluetoothDevice.getName() == null || bluetoothDevice.getName().equals("")
                    || bluetoothDevice.getAddress() == null || bluetoothDevice.getAddress().equals("")) {
                return;
            }
            if(btName != null){
                if(bluetoothScanListener != null && btName.equals(bluetoothDevice.getName())) {
                    bluetoothScanListener.onScanDevice(result);
                }
            }else if(uuid != null){
                scanRecord = result.getScanRecord();
                List<ParcelUuid> uuids = scanRecord == null ? null : scanRecord.getServiceUuids();
                // The filter string is parsed again for every result. A malformed uuid therefore
                // fails here in the callback, not in startScanByUuid. A result without a scan
                // record, or a record that advertises no service uuids, never matches.
                if(bluetoothScanListener != null && uuids != null && uuids.contains(new ParcelUuid(UUID.fromString(uuid)))) {
                    bluetoothScanListener.onScanDevice(result);
                }
            }else if(address != null){
                if(bluetoothScanListener != null && address.equals(bluetoothDevice.getAddress())) {
                    bluetoothScanListener.onScanDevice(result);
                }
            }else {
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onScanDevice(result);
                }
            }
        }

        /**
         * Batch results are only logged; the listener's onBatchScanResults is never called from
         * here.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtil.d("onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // The platform error code reaches the listener unchanged.
            LogUtil.e("scan failed, errorCode = " + errorCode);
            if(bluetoothScanListener != null){
                bluetoothScanListener.onScanFailed(errorCode);
            }
        }
    }

    /**
     * 蓝牙状态广播接收器
     */
    private class BluetoothBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("action = " + action);
            /**
             * 蓝牙 状态发生改变
             */
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // If the extra is missing, STATE_OFF is used. The raw adapter state constant is
                // passed to the listener without mapping.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (bluetoothStateListener != null) {
                    bluetoothStateListener.BluetoothStateChange(blueState);
                }
            }
        }
    }

    /**
     * 获取BluetoothDevice的连接状态
     * @param device  需要查询的设备
     * @param profile Bluetooth profiles
     * @return Can be one of {@link BluetoothProfile#STATE_DISCONNECTED},  {@link BluetoothProfile#STATE_CONNECTING},
     * {@link BluetoothProfile#STATE_CONNECTED}, {@link BluetoothProfile#STATE_DISCONNECTING}
     */
    public int getConnectState(BluetoothDevice device, int profile){
        // BluetoothManager accepts only the GATT or GATT_SERVER profile here; device must not be
        // null, because its address is logged.
        int state = bluetoothManager.getConnectionState(device, profile);
        LogUtil.d("address = " + device.getAddress() + ", connectionState = " + state);
        return state;
    }

    /**
     * 设置蓝牙状态监听者
     *
     * @param bluetoothStateListener 蓝牙状态监听者
     */
    public void setBluetoothStateListener(BluetoothStateListener bluetoothStateListener) {
        // The listener may be replaced or set to null at any time; every use in this class checks
        // for null first.
        this.bluetoothStateListener = bluetoothStateListener;
    }

    /**
     * 设置蓝牙扫描监听者
     *
     * @param bluetoothScanListener 蓝牙扫描监听者
     */
    public void setBluetoothScanListener(BluetoothScanListener bluetoothScanListener) {
        // It is read on each scan result or failure, so a new listener takes effect from the next
        // callback.
        this.bluetoothScanListener = bluetoothScanListener;
    }

    public abstract void connect(BluetoothDevice bluetoothDevice);
    public abstract void connectByMac(String mac);
    /**
     * Disconnects the current link. The subclass shown sets isAutoDisconnect here, and its
     * disconnect callback resets it.
     */
    public abstract void unpair();
    public abstract int readSDKVersion();
}
