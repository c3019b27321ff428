/*
 * Wraps the printer state under the key text, mapped through PrinterState's @SerializedName
 * values.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrinterStateMessage {
    @Expose
    @SerializedName("text")
    public PrinterState text;
}
