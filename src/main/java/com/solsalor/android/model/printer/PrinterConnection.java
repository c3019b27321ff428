/*
 * Connection state and choices for the printer link, filled by Gson from one JSON object. current
 * holds the live port, baud rate, profile and status. options lists the ports, baud rates and
 * profiles that can be chosen, plus the stored preferences and the autoconnect flag.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.model.Connection;

import java.util.ArrayList;

public class PrinterConnection {

    /**
     * Only three status strings are mapped. Gson turns any other status text into null, including
     * states that PrinterState knows but this enum lacks.
     */
    public enum ConnectionStatus {
        @SerializedName("Operational")
        OPERATIONAL,
        @SerializedName("Closed")
        CLOSED,
        @SerializedName("Printing")
        PRINTING
    }

    public class CurrentConnection {
        @Expose
        @SerializedName("state")
        public ConnectionStatus state;
        @Expose
        @SerializedName("port")
        public String port;
        @Expose
        @SerializedName("baudrate")
        public Connection.BaudRate baudrate;
        @Expose
        @SerializedName("printerProfile")
        public String printerProfile;
    }

    public class ConnectionOptions {
        @Expose
        @SerializedName("ports")
        public ArrayList<String> ports;
        @Expose
        @SerializedName("baudrates")
        public ArrayList<Connection.BaudRate> baudrates;
        /**
         * Declared as Object, so Gson fills it with generic values, such as maps for JSON objects,
         * rather than with a typed class.
         */
        @Expose
        @SerializedName("printerProfiles")
        public ArrayList<Object> printerProfiles;
        @Expose
        @SerializedName("portPreference")
        public String portPreference;
        @Expose
        @SerializedName("baudratePreference")
        public Connection.BaudRate baudratePreference;
        @Expose
        @SerializedName("printerProfilePreference")
        public String printerProfilePreference;
        /**
         * False when the key is absent.
         */
        @Expose
        @SerializedName("autoconnect")
        public boolean autoconnect;
    }

    @Expose
    @SerializedName("current")
    public CurrentConnection current;

    @Expose
    @SerializedName("options")
    public ConnectionOptions options;

}
