/*
 * Printer states, keyed by their JSON text for Gson. PrinterEvent instead maps by constant name
 * through valueOf.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.SerializedName;

public enum PrinterState {
    @SerializedName("Operational") OPERATIONAL,
    @SerializedName("Starting") STARTING,
    @SerializedName("Printing") PRINTING,
    @SerializedName("Pausing") PAUSING,
    @SerializedName("Paused") PAUSED,
    @SerializedName("Cancelling") CANCELLING,
    @SerializedName("Error") ERROR,
    @SerializedName("Offline") OFFLINE
}
