/*
 * A mutable holder of one running sample: three floats and an int error code, all zero until set.
 * No scaling or range check is applied, so the setters' values come back unchanged.
 */
package com.privedex.ct.entity;

/**
 * 运行中数据：电压、电流、功率与错误码
 */
public class DeviceCTData {
    private float voltage;
    private float current;
    private float power;
    private int error;

    public float getVoltage() {
        return voltage;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public float getCurrent() {
        return current;
    }

    public void setCurrent(float current) {
        this.current = current;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
