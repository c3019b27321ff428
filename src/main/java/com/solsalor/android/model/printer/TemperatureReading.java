/*
 * One heater reading: actual, target and offset temperatures.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemperatureReading {
    /**
     * A boxed Float, so a missing or null value stays null instead of becoming 0.
     */
    @Expose
    @SerializedName("actual")
    public Float actual;
    @Expose
    @SerializedName("target")
    public Float target;
    @Expose
    @SerializedName("offset")
    public Float offset;
}
