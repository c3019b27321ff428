/*
 * Snapshot of the printer parsed by Gson: state, job, progress, current Z height, temperature
 * history, and log and message lines. progress repeats the JobProgress type that is also nested in
 * job.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PrinterStatus {
    @Expose
    @SerializedName("state")
    public PrinterStateMessage state;
    @Expose
    @SerializedName("job")
    public JobInfo job;
    @Expose
    @SerializedName("progress")
    public JobInfo.JobProgress progress;
    @Expose
    @SerializedName("currentZ")
    public float currentZ;
    /**
     * Null when the key is absent, rather than an empty list.
     */
    @Expose
    @SerializedName("temps")
    public ArrayList<TemperatureSample> temps;
    @Expose
    @SerializedName("logs")
    public ArrayList<String> logs;
    @Expose
    @SerializedName("messages")
    public ArrayList<String> messages;
}
