/*
 * Current print job as Gson reads it: the file, its estimated time and filament use, progress
 * counters and state.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobInfo {

    /**
     * PrinterStatus.progress also uses this type directly. Its numeric fields stay 0 when absent.
     */
    public class JobProgress {
        @Expose
        @SerializedName("completion")
        public double completion;
        @Expose
        @SerializedName("filepos")
        public long filepos;
        @Expose
        @SerializedName("printTime")
        public long printTime;
        @Expose
        @SerializedName("printTimeLeft")
        public long printTimeLeft;
    }

    @Expose
    @SerializedName("file")
    public FileInfo file;
    @Expose
    @SerializedName("estimatedPrintTime")
    public long estimatedPrintTime;
    /**
     * Reuses FileInfo's nested FilamentUsage, so it also maps only tool0.
     */
    @Expose
    @SerializedName("filament")
    public FileInfo.FileAnalysis.FilamentUsage filament;
    @Expose
    @SerializedName("progress")
    public JobProgress progress;
    @Expose
    @SerializedName("state")
    public PrinterState state;
}
