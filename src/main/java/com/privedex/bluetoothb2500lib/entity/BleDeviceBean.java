/*
 * Holds four strings for one device: type id, device id, MAC address and version. The getters and
 * setters do no checks, so any value, null included, is stored and returned as given.
 */
package com.privedex.bluetoothb2500lib.entity;

/**
 * Device information from the type 4 reply; a key missing from the reply stays null.
 */
public class BleDeviceBean {
    private String typeId;
    private String deviceId;
    private String macAddress;
    private String version;

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Each field is wrapped in single quotes. A null field prints as typeId='null', so an
        // absent value and the text "null" look alike here.
        return "BleDeviceBean{" +
                "typeId='" + typeId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
