package com.privedex.bluetoothprimitivelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * 蓝牙搜索回调函数接口
 */
public interface BluetoothScanListener {

    /**
     * 搜索到轮询蓝牙设备
     *
     * @param result 搜索到轮询蓝牙设备
     */
    void onScanDevice(BluetoothDevice result);

    /**
     * 搜索到轮询蓝牙设备
     * @param result 搜索到轮询蓝牙设备
     */
    void onScanDevice(ScanResult result);

    /**
     * 先搜索所有蓝牙设备，设定的时间到来后 返回搜索到的所有蓝牙信息
     *
     * @param results 搜索到的所有蓝牙BluetoothScanResult对象数组
     */
    void onBatchScanResults(List<ScanResult> results);

    /**
     * 搜索失败
     *
     * @param errorCode 错误码
     */
    void onScanFailed(int errorCode);
}
