package com.privedex.bluetoothprimitivelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;

import com.privedex.bluetoothprimitivelib.constant.DeviceType;
import com.privedex.bluetoothprimitivelib.utils.LogUtil;

/**
 * 原生的低功耗蓝牙--连接类
 * （注意使用前连接前，先绑定设备以获取BluetoothDevice对象）
 * （注意已连接设备，在关闭应用进程后，需手动断开）
 *
 * 单例模式
 */

public class PrimitiveBluetoothHelp extends BaseBluetoothHelp {

    private MBluetoothGattCallback mGattCallback = new MBluetoothGattCallback();    //这个接口被用于识别远程蓝牙设备并与之通信
    public BluetoothDevice device;

    /**
     * volatile is needed so the double-checked locking in getInstance cannot hand out a partly
     * constructed instance.
     */
    private static volatile PrimitiveBluetoothHelp instance = null;
    private PrimitiveBluetoothHelp(Context context) {
        super(context);
    }

    /**
     * Only the first caller's context is kept. Later calls ignore their argument and return the
     * existing instance.
     */
    public static PrimitiveBluetoothHelp getInstance(Context context){
        if(instance == null){
            synchronized(PrimitiveBluetoothHelp.class){
                if(instance == null){
                    instance = new PrimitiveBluetoothHelp(context);
                }
            }
        }
        return instance;
    }

    /**
     * 先断开当前连接，再连接指定BLUETOOTH设备
     *
     * @param blueDevice 指定BLUETOOTH设备
     */
    @Override
    public void connect(BluetoothDevice blueDevice) {
        // Disconnecting first sets isAutoDisconnect; the old link's disconnect callback closes its
        // gatt. The new gatt reference is stored straight away below, so unpair can disconnect
        // it before it ever connects.
        unpair();
        LogUtil.d( "primitive connecting");
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23 the LE transport is requested explicitly. Older versions use the
            // overload without a transport argument.
            mGattCallback.gatt = blueDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGattCallback.gatt = blueDevice.connectGatt(context, false, mGattCallback);
        }
    }

    /**
     * Like connect, this disconnects the current gatt first. getRemoteDevice needs a valid MAC
     * string.
     */
    public void connectByMac(String address){
        unpair();
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (Build.VERSION.SDK_INT >= 23) {
            mGattCallback.gatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGattCallback.gatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    /**
     * 断开当前已连接的设备
     */
    public void unpair() {
        // The flag is set even when there is no gatt. It stays true until the next disconnect
        // callback resets it.
        isAutoDisconnect = true;
        if(mGattCallback.gatt != null) {
            mGattCallback.gatt.disconnect();
        }
    }

    @Override
    public int readSDKVersion() {
        // Fixed value for this implementation. Note that the connection callbacks report
        // DeviceType.PRIMITIVE, not this value, through BluetoothDeviceType.
        return 100;
    }

    /**
     * 连接状态改变回调类
     */
    private class MBluetoothGattCallback extends BluetoothGattCallback {
        private BluetoothGatt gatt;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A non-success status yields results(false). A link that ends with one is closed and
            // reported like any other disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (bluetoothStateListener != null) {
                    bluetoothStateListener.results(status == BluetoothGatt.GATT_SUCCESS);
                }
                BluetoothDevice bluetoothDevice = gatt.getDevice();
                LogUtil.d("new state = " + newState);
                //已连接
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    LogUtil.d("Connection successful:" + bluetoothDevice.getName());
                    // The gatt is stored again on connect, so a link from connectByMac is tracked
                    // as well.
                    this.gatt = gatt;
                    gatt.discoverServices();

                    device = bluetoothDevice;
                    if (bluetoothStateListener != null) {
                        bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                        bluetoothStateListener.BluetoothDeviceType(DeviceType.PRIMITIVE);
                    }

                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    if(gatt != null) {
                        //如果是调用unpair()主动断开
                        if (isAutoDisconnect) {
                            LogUtil.d("---The device has been unbound.");
                        }
                        // A link that the device dropped is closed and reported as well.
                        gatt.close();
                        device = null;
                        if (bluetoothStateListener != null) {
                            bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                            bluetoothStateListener.BluetoothDeviceType(DeviceType.PRIMITIVE);
                        }
                        // The flag is reset after any disconnect, whether or not it was requested.
                        isAutoDisconnect = false;
                    }
                }
            }else {
                if (bluetoothStateListener != null) {
                    bluetoothStateListener.results(false);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            //在蓝牙低功耗设备的信号强度后onreadremoterssi（）方法类似于返回调用readremoterssi（）
            LogUtil.d("onReadRemoteRssi，rssi = " + rssi + ", status = " + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("mBluetoothGatt = " + gatt.getDevice().getName());
            }else{
                LogUtil.d("onServicesDiscovered status: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.d("onCharacteristicRead，uuid = " + characteristic.getUuid() + ", status = " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d( "start date listener success descriptor = " + descriptor.getCharacteristic().getUuid().toString() + ", status = " + status);
        }

        /**
         * BluetoothGatt.setCharacteristicNotification()接收的时候调用
         * @param gatt
         * @param characteristic
         * @see {BluetoothGatt.setCharacteristicNotification}
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
