/*
 * One discharge time window: an enable flag, start and end times, and an output power. Each is set
 * and read through plain accessors, with no check that the start precedes the end.
 */
package com.privedex.bluetoothb2500lib.entity;

public class PeriodData {
    private boolean isPeriodEnable;
    /**
     * startTime and endTime default to null until set, and toString then prints them as null.
     */
    private TimeHm startTime;
    private TimeHm endTime;
    private int outputPower;

    public boolean isPeriodEnable() {
        return isPeriodEnable;
    }

    /**
     * The bean property periodEnable maps to the field isPeriodEnable.
     */
    public void setPeriodEnable(boolean periodEnable) {
        isPeriodEnable = periodEnable;
    }

    public TimeHm getStartTime() {
        return startTime;
    }

    public void setStartTime(TimeHm startTime) {
        this.startTime = startTime;
    }

    public TimeHm getEndTime() {
        return endTime;
    }

    public void setEndTime(TimeHm endTime) {
        this.endTime = endTime;
    }

    public int getOutputPower() {
        return outputPower;
    }

    public void setOutputPower(int outputPower) {
        this.outputPower = outputPower;
    }

    @Override
    public String toString() {
        return "PeriodData{" +
                "isPeriodEnable=" + isPeriodEnable +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", outputPower=" + outputPower +
                '}';
    }
}
