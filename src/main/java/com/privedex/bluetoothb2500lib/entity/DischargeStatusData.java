/*
 * A mutable holder for discharge settings, CT readings and a list of discharge periods. Every
 * setter stores its argument unchanged, with no range checks, and every getter returns the stored
 * value directly. The period list is kept by reference: setPeriodArray keeps the caller's list and
 * getPeriodArray hands back that same list, so changes made through either side are seen by both.
 * toString prints each scalar and then the list, whose own toString prints every PeriodData
 * element.
 */
package com.privedex.bluetoothb2500lib.entity;

import java.util.List;

public class DischargeStatusData {
    /**
     * 自动分配下的放电状况
     * 0x00-低功率  0x01-高功率
     */
    private int dischargeMode;
    /**
     * 是否有连接到cut上
     */
    private boolean isAnySensorConnected;
    /**
     * 自动分配下的放电功率
     */
    private int autoModePowerLimit;
    /**
     * 当前电池所有输出时候的加起来的功率
     */
    private int totalAdoptPower;
    /**
     * 时钟偏移
     */
    private int timeOffset;

    /**
     * 定时放电数据解释下:
     * 0x00 => 关闭; 0x01 看cpu; 0x02：看ct1时钟; 0x03：看ct2；0x04: 看ct3
     */
    private int ctchCurrentChannel;
    /**
     * 用来表示4个ct是否连接到时钟上  0x00-未连接  0x01-连接
     * 0000 00AA
     * AA： CT1位置 CT2位置 CT3位置 ...
     */
    private int foundCTStatus;
    /**
     * 当前电池实时总功率
     */
    private int miRealTimeOutputPower;
    /**
     * CT1的功率
     */
    private int ctFirstChannelPower;
    /**
     * CT2的功率
     */
    private int ctSecondChannelPower;
    /**
     * CT3的功率
     */
    private int ctThirdChannelPower;

    /**
     * 放电时间段数组
     */
    private List<PeriodData> periodArray;

    public int getDischargeMode() {
        return dischargeMode;
    }

    public void setDischargeMode(int dischargeMode) {
        this.dischargeMode = dischargeMode;
    }

    /**
     * The field is named isAnySensorConnected, but the bean property is anySensorConnected,
     * matching setAnySensorConnected.
     */
    public boolean isAnySensorConnected() {
        return isAnySensorConnected;
    }

    public void setAnySensorConnected(boolean anySensorConnected) {
        isAnySensorConnected = anySensorConnected;
    }

    public int getAutoModePowerLimit() {
        return autoModePowerLimit;
    }

    /**
     * Stored as given; no check ties it to totalAdoptPower or to the per-CT powers.
     */
    public void setAutoModePowerLimit(int autoModePowerLimit) {
        this.autoModePowerLimit = autoModePowerLimit;
    }

    public int getTotalAdoptPower() {
        return totalAdoptPower;
    }

    public void setTotalAdoptPower(int totalAdoptPower) {
        this.totalAdoptPower = totalAdoptPower;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public int getCtchCurrentChannel() {
        return ctchCurrentChannel;
    }

    /**
     * The javadoc defines 0x00 to 0x04, but other values are stored without complaint.
     */
    public void setCtchCurrentChannel(int ctchCurrentChannel) {
        this.ctchCurrentChannel = ctchCurrentChannel;
    }

    public int getFoundCTStatus() {
        return foundCTStatus;
    }

    /**
     * Kept as the raw int. This class does no bit masking, so readers must extract each CT's bit
     * themselves.
     */
    public void setFoundCTStatus(int foundCTStatus) {
        this.foundCTStatus = foundCTStatus;
    }

    public int getMiRealTimeOutputPower() {
        return miRealTimeOutputPower;
    }

    public void setMiRealTimeOutputPower(int miRealTimeOutputPower) {
        this.miRealTimeOutputPower = miRealTimeOutputPower;
    }

    public int getCtFirstChannelPower() {
        return ctFirstChannelPower;
    }

    /**
     * The three CT powers are independent fields; nothing sums them or compares them with
     * miRealTimeOutputPower.
     */
    public void setCtFirstChannelPower(int ctFirstChannelPower) {
        this.ctFirstChannelPower = ctFirstChannelPower;
    }

    public int getCtSecondChannelPower() {
        return ctSecondChannelPower;
    }

    public void setCtSecondChannelPower(int ctSecondChannelPower) {
        this.ctSecondChannelPower = ctSecondChannelPower;
    }

    public int getCtThirdChannelPower() {
        return ctThirdChannelPower;
    }

    public void setCtThirdChannelPower(int ctThirdChannelPower) {
        this.ctThirdChannelPower = ctThirdChannelPower;
    }

    /**
     * Returns null until setPeriodArray is called, since the field has no initial list.
     */
    public List<PeriodData> getPeriodArray() {
        return periodArray;
    }

    /**
     * Stores the reference itself, not a copy. Null is accepted and is later printed as null by
     * toString.
     */
    public void setPeriodArray(List<PeriodData> periodArray) {
        this.periodArray = periodArray;
    }

    @Override
    public String toString() {
        // periodArray is appended by string concatenation, which prints null when unset and
        // otherwise the list's own bracketed form.
        return "DischargeStatusData{" +
                "dischargeMode=" + dischargeMode +
                ", isAnySensorConnected=" + isAnySensorConnected +
                ", autoModePowerLimit=" + autoModePowerLimit +
                ", totalAdoptPower=" + totalAdoptPower +
                ", timeOffset=" + timeOffset +
                ", ctchCurrentChannel=" + ctchCurrentChannel +
                ", foundCTStatus=" + foundCTStatus +
                ", miRealTimeOutputPower=" + miRealTimeOutputPower +
                ", ctFirstChannelPower=" + ctFirstChannelPower +
                ", ctSecondChannelPower=" + ctSecondChannelPower +
                ", ctThirdChannelPower=" + ctThirdChannelPower +
                ", periodArray=" + periodArray +
                '}';
    }
}
