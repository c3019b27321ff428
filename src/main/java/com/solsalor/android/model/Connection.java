/*
 * Describes one way of reaching a user's printer, read from and written to JSON with Gson: its
 * kind, serial port, baud rate, auto-connect flag, plugin version and API key. The nested enums
 * map the wire strings to constants, and BaudRate adds a numeric rate and a display label.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Connection implements Serializable {

    public enum ConnectionType {
        @SerializedName("octoprint") OCTOPRINT,
        @SerializedName("solsalor") SOLSALOR;
    }

    public enum BaudRate {
        /**
         * Auto carries 0 instead of a real rate, and getLabel shows it as "Auto" rather than "0".
         */
        @SerializedName("auto") BDRAuto(0),
        @SerializedName("250000") BDR250000(250000),
        @SerializedName("230400") BDR230400(230400),
        @SerializedName("115200") BDR115200(115200),
        @SerializedName("57600") BDR57600(57600),
        @SerializedName("38400") BDR38400(38400),
        @SerializedName("19200") BDR19200(19200),
        @SerializedName("9600") BDR9600(9600);

        /**
         * Stored as a long although the constructor takes an int; every listed rate fits in an
         * int.
         */
        public long value;

        BaudRate(int value) {
            this.value = value;
        }

        /**
         * Other constants show their number, e.g. BDR115200 gives "115200".
         */
        public String getLabel() {
            if (this == BDRAuto) {
                return "Auto";
            } else {
                return String.valueOf(value);
            }
        }
    }

    @SerializedName("connection_id")
    @Expose
    public String connectionId;

    @SerializedName("user_printer_id")
    @Expose
    public String userPrinterId;

    @SerializedName("type")
    @Expose
    public ConnectionType type;

    @SerializedName("serial_port")
    @Expose
    public String serialPort;

    @SerializedName("baudrate")
    @Expose
    public BaudRate baudrate;

    @SerializedName("autoconnect")
    @Expose
    public boolean autoconnect;

    @SerializedName("plugin_version")
    @Expose
    public int pluginVersion;

    @SerializedName("api_key")
    @Expose
    public String apiKey;

}
