/*
 * Stand-in for the Baidu location SDK's options (not served): only whether the fix carries an address
 * (the city name).
 */
package com.baidu.location;

public class LocationClientOption {

    private boolean needAddress;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }
}
