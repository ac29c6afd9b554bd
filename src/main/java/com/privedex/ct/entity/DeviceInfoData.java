/*
 * Holds four integer Wi-Fi values (chip id, chip mode, hardware, software) as an Android
 * Parcelable so they can be passed between components. writeToParcel writes them as four ints, and
 * CREATOR rebuilds an object through the Parcel constructor, which reads them back in the same
 * order.
 */
package com.privedex.ct.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfoData implements Parcelable {
    private int wifi_chip_id;
    private int wifi_chip_mode;
    private int wifi_hardware;
    private int wifi_software;

    /**
     * Reads the ints in exactly the order writeToParcel writes them. A Parcel keeps no field
     * names, so changing one order without the other silently swaps values.
     */
    protected DeviceInfoData(Parcel in) {
        wifi_chip_id = in.readInt();
        wifi_chip_mode = in.readInt();
        wifi_hardware = in.readInt();
        wifi_software = in.readInt();
    }

    public static final Creator<DeviceInfoData> CREATOR = new Creator<DeviceInfoData>() {
        @Override
        public DeviceInfoData createFromParcel(Parcel in) {
            return new DeviceInfoData(in);
        }

        @Override
        public DeviceInfoData[] newArray(int size) {
            return new DeviceInfoData[size];
        }
    };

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

    /**
     * Leaves all four fields at 0 until the setters are called.
     */
    public DeviceInfoData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(wifi_chip_id);
        dest.writeInt(wifi_chip_mode);
        dest.writeInt(wifi_hardware);
        dest.writeInt(wifi_software);
    }
}
