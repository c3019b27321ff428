/*
 * Holds a device's IP address, MAC address and host name under the JSON keys "ip", "mac" and
 * "hostName". The fields have no @Expose, so a Gson that skips unexposed fields ignores them.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.SerializedName;

public class NetworkInfo {

    @SerializedName("ip")
    public String ipAddress;

    @SerializedName("mac")
    public String macAddress;

    @SerializedName("hostName")
    public String hostName;

    public NetworkInfo(String ipAddress, String macAddress, String hostName) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.hostName = hostName;
    }

}
