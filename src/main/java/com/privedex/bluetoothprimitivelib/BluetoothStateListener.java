package com.privedex.bluetoothprimitivelib;

import android.bluetooth.BluetoothGatt;

/**
 * 蓝牙连接状态改变回调函数接口
 */
public interface BluetoothStateListener {
    //蓝牙开关状态改变时回调
    void BluetoothStateChange(int bluetoothStatus);

    //蓝牙连接状态发生改变
    void BluetoothConnectStateChange(BluetoothGatt gatt, int newState);

    //返回设备类型
    void BluetoothDeviceType(int deviceType);

    //连接状态回调的操作是否成功
    void results(boolean success);
}
