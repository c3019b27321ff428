/*
 * Temperatures at one moment: a time plus readings for two tools, the bed and the chamber. Each
 * reading is null when its key is absent.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemperatureSample {
    @Expose
    @SerializedName("time")
    public long time;
    @Expose
    @SerializedName("tool0")
    public TemperatureReading tool0;
    @Expose
    @SerializedName("tool1")
    public TemperatureReading tool1;
    @Expose
    @SerializedName("bed")
    public TemperatureReading bed;
    @Expose
    @SerializedName("chamber")
    public TemperatureReading chamber;
}
