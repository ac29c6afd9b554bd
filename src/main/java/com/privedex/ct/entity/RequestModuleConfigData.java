package com.privedex.ct.entity;

import com.privedex.ct.constant.CTRequestCode;
import com.privedex.ct.entity.base.RequestData;

import java.util.List;

/**
 * Module configuration. The device's reply carries the fields of the write frame in the same
 * order (current in tenths, mode, num, addresses), so a configuration read back can be changed and
 * sent again as the write request.
 */
public class RequestModuleConfigData extends RequestData {
    /**
     * num and the size of add are stored as given, each on its own. Nothing here compares them.
     */
    private int index;
    private float current;
    private int mode;
    private int num;
    private List<Integer> add;

    public RequestModuleConfigData(int index, float current, int mode, int num, List<Integer> add) {
        // The code is fixed to the write request, unlike the request classes whose caller picks
        // it.
        super((byte) CTRequestCode.MODULE_CONFIG_WRITE_REQUEST);
        this.index = index;
        this.current = current;
        this.mode = mode;
        this.num = num;
        // The list is kept by reference, so later changes to it also show in this request.
        this.add = add;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getCurrent() {
        return current;
    }

    public void setCurrent(float current) {
        this.current = current;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public List<Integer> getAdd() {
        return add;
    }

    public void setAdd(List<Integer> add) {
        this.add = add;
    }
}
