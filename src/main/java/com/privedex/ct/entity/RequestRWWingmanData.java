/*
 * Request carrying up to ten serial-number strings alongside the request code.
 */
package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

public class RequestRWWingmanData extends RequestData{

    private String[] sns = null;

    public RequestRWWingmanData(byte requestCode) {
        super(requestCode);
    }

    public String[] getSns() {
        return sns;
    }

    /**
     * More than ten entries are cut to the first ten, copied into a new array. Ten or fewer keep
     * the caller's array itself. A null array is ignored and leaves sns unchanged.
     */
    public void setSns(String... sns) {
        if (sns != null){
            if (sns.length > 10) {
                String[] newSns = new String[10];
                for (int i = 0; i < 10; i++) {
                    newSns[i] = sns[i];
                }
                this.sns = newSns;
            } else {
                this.sns = sns;
            }
        }
    }

}
