/*
 * A pushed printer event with a type and a raw JSON payload. getPrinterState pulls a PrinterState
 * out of state-change events.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.google.gson.JsonObject;

public class PrinterEvent {

    public enum EventType {
        @SerializedName("PrinterStateChanged")PrinterStateChanged,
        @SerializedName("ZChange")ZChange,
        @SerializedName("PrintFailed")PrintFailed,
        @SerializedName("UpdatedFiles")UpdatedFiles,
        @SerializedName("FileSelected")FileSelected
    }

    @Expose
    @SerializedName("type")
    public EventType type;
    /**
     * Kept as a raw JsonObject because its shape depends on type.
     */
    @Expose
    @SerializedName("payload")
    public JsonObject payload;

    /**
     * Returns null unless the event is a state change whose payload has state_id. valueOf matches
     * the Java constant name exactly, so "PAUSED" gives PAUSED, while "Paused" or an unknown id is
     * caught and gives null. A state_id that is not a JSON primitive throws from getAsString, and
     * that exception is not caught here.
     */
    public PrinterState getPrinterState () {
        if (type == EventType.PrinterStateChanged && payload != null && payload.has("state_id")) {
            String stateId = payload.get("state_id").getAsString();
            try {
                return PrinterState.valueOf(stateId);
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
