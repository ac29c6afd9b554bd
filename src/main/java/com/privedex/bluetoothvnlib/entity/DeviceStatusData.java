/*
 * Carries one running-status snapshot: grid voltage and frequency as floats, a network strength
 * value, an inverter count and a list holding one DeviceVNData per inverter. It is a plain holder
 * with no parsing or validation of its own.
 */
package com.privedex.bluetoothvnlib.entity;

import java.util.List;

/**
 * 运行状态数据
 *
 */

public class DeviceStatusData {
    /**
     * 市电电压
     */
    private float voltage;
    // 市电频率
    private float grid_frequency;
    // 设备联网强度
    private int networking_strength;
    // 挂载逆变器数量
    private int vn_sum;
    // 逆变器状态
    private List<DeviceVNData> vnDataList;

    public float getVoltage() {
        return voltage;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public float getGrid_frequency() {
        return grid_frequency;
    }

    public void setGrid_frequency(float grid_frequency) {
        this.grid_frequency = grid_frequency;
    }

    public int getNetworking_strength() {
        return networking_strength;
    }

    public void setNetworking_strength(int networking_strength) {
        this.networking_strength = networking_strength;
    }

    public int getVn_sum() {
        return vn_sum;
    }

    /**
     * vn_sum is stored independently of vnDataList. Nothing here keeps the count equal to the list
     * size, so readers should not assume the two match.
     */
    public void setVn_sum(int vn_sum) {
        this.vn_sum = vn_sum;
    }

    public List<DeviceVNData> getVnDataList() {
        return vnDataList;
    }

    public void setVnDataList(List<DeviceVNData> vnDataList) {
        this.vnDataList = vnDataList;
    }

    @Override
    public String toString() {
        // Inverter entries print through the list's toString, which calls DeviceVNData.toString
        // for each entry; a null list prints as null.
        return "DeviceStatusData{" +
                "voltage=" + voltage +
                ", grid_frequency=" + grid_frequency +
                ", networking_strength=" + networking_strength +
                ", vn_sum=" + vn_sum +
                ", vnDataList=" + vnDataList +
                '}';
    }
}
