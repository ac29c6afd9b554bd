package com.privedex.bluetoothb2500lib.entity;

/**
 * Hour and minute of a discharge period; the field names are the JSON keys of the period times.
 */
public class TimeHm {
    /**
     * Plain ints with no range check. A field that is never set is 0.
     */
    private int hour;
    private int min;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    @Override
    public String toString() {
        return "TimeHm{" +
                "hour=" + hour +
                ", min=" + min +
                '}';
    }
}
