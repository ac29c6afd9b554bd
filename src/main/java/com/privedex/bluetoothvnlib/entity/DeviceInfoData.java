/*
 * Holds nine integer identifiers and version numbers for a device's main control board and WiFi
 * module, plus a maximum power value, and lets Android pass them between components as a Parcel.
 * Values are filled through the setters. writeToParcel flattens them as nine ints, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order. No field is validated,
 * so any int, including an unset 0, round-trips unchanged.
 */
package com.privedex.bluetoothvnlib.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备信息数据
 *
 */

public class DeviceInfoData implements Parcelable {
    // 主板芯片
    private int main_control_chip;
    //主板型号
    private int main_control_chip_model;
    // 主板硬件版本
    private int main_control_hardware;
    // 主板软件版本
    private int main_control_software;
    // WiFi芯片ID
    private int wifi_chip_id;
    // WiFi芯片模式
    private int wifi_chip_mode;
    // WiFi硬件版本
    private int wifi_hardware;
    // WiFi软件版本
    private int wifi_software;
    // 最大功率
    private int max_power;

    /**
     * Leaves every field at 0 until the setters run, so a consumer cannot tell an unset value from
     * a reported 0.
     */
    public DeviceInfoData() {
    }

    public int getMain_control_chip() {
        return main_control_chip;
    }

    public void setMain_control_chip(int main_control_chip) {
        this.main_control_chip = main_control_chip;
    }

    public int getMain_control_chip_model() {
        return main_control_chip_model;
    }

    public void setMain_control_chip_model(int main_control_chip_model) {
        this.main_control_chip_model = main_control_chip_model;
    }

    public int getMain_control_hardware() {
        return main_control_hardware;
    }

    public void setMain_control_hardware(int main_control_hardware) {
        this.main_control_hardware = main_control_hardware;
    }

    public int getMain_control_software() {
        return main_control_software;
    }

    public void setMain_control_software(int main_control_software) {
        this.main_control_software = main_control_software;
    }

    public int getWifi_chip_id() {
        return wifi_chip_id;
    }

    public void setWifi_chip_id(int wifi_chip_id) {
        this.wifi_chip_id = wifi_chip_id;
    }

    public int getWifi_chip_mode() {
        return wifi_chip_mode;
    }

    public void setWifi_chip_mode(int wifi_chip_mode) {
        this.wifi_chip_mode = wifi_chip_mode;
    }

    public int getWifi_hardware() {
        return wifi_hardware;
    }

    public void setWifi_hardware(int wifi_hardware) {
        this.wifi_hardware = wifi_hardware;
    }

    public int getWifi_software() {
        return wifi_software;
    }

    public void setWifi_software(int wifi_software) {
        this.wifi_software = wifi_software;
    }

    public int getMax_power() {
        return max_power;
    }

    public void setMax_power(int max_power) {
        this.max_power = max_power;
    }

    /**
     * Returns 0 because the object writes only plain ints into the Parcel and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the Parcel layout. The Parcel constructor reads the same nine ints
        // in the same sequence, so adding, removing or reordering a field must change both places
        // together, or values land in the wrong fields.
        dest.writeInt(this.main_control_chip);
        dest.writeInt(this.main_control_chip_model);
        dest.writeInt(this.main_control_hardware);
        dest.writeInt(this.main_control_software);
        dest.writeInt(this.wifi_chip_id);
        dest.writeInt(this.wifi_chip_mode);
        dest.writeInt(this.wifi_hardware);
        dest.writeInt(this.wifi_software);
        dest.writeInt(this.max_power);
    }

    /**
     * Rebuilds an object from a Parcel written by writeToParcel. It reads by position, so the
     * Parcel must be at the start of this object's nine ints.
     */
    protected DeviceInfoData(Parcel in) {
        this.main_control_chip = in.readInt();
        this.main_control_chip_model = in.readInt();
        this.main_control_hardware = in.readInt();
        this.main_control_software = in.readInt();
        this.wifi_chip_id = in.readInt();
        this.wifi_chip_mode = in.readInt();
        this.wifi_hardware = in.readInt();
        this.wifi_software = in.readInt();
        this.max_power = in.readInt();
    }

    /**
     * Parcelable needs this so Android can create instances and arrays when unparcelling;
     * createFromParcel delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<DeviceInfoData> CREATOR = new Parcelable.Creator<DeviceInfoData>() {
        @Override
        public DeviceInfoData createFromParcel(Parcel source) {
            return new DeviceInfoData(source);
        }

        @Override
        public DeviceInfoData[] newArray(int size) {
            return new DeviceInfoData[size];
        }
    };
}
