/*
 * Printer profile as Gson reads it: identity, build volume, per-axis speed and inversion, heated
 * bed and chamber flags, and extruder count and nozzle size. Its nested types are static, unlike
 * those in FileInfo, so they can be created without an outer PrinterProfile.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrinterProfile {

    /**
     * count stays 0 when absent.
     */
    public static class Extruder {
        @Expose
        @SerializedName("count")
        public int count;
        @Expose
        @SerializedName("nozzleDiameter")
        public float nozzleDiameter;
    }

    /**
     * Settings for the x, y, z and e axes. Any AxisSettings is null if its key is missing.
     */
    public static class Axes {
        @Expose
        @SerializedName("x")
        public AxisSettings x;
        @Expose
        @SerializedName("y")
        public AxisSettings y;
        @Expose
        @SerializedName("z")
        public AxisSettings z;
        @Expose
        @SerializedName("e")
        public AxisSettings e;
    }

    public static class AxisSettings {
        @Expose
        @SerializedName("speed")
        public int speed;
        @Expose
        @SerializedName("inverted")
        public boolean inverted;
    }

    /**
     * Build volume: formFactor and origin are kept as strings, and the sizes as ints.
     */
    public static class Volume {
        @Expose
        @SerializedName("formFactor")
        public String formFactor;
        @Expose
        @SerializedName("origin")
        public String origin;
        @Expose
        @SerializedName("width")
        public int width;
        @Expose
        @SerializedName("depth")
        public int depth;
        @Expose
        @SerializedName("height")
        public int height;
    }

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("color")
    public String color;
    @Expose
    @SerializedName("model")
    public String model;
    /**
     * defaultProfile and current are separate flags, and nothing here requires that only one
     * profile be current.
     */
    @Expose
    @SerializedName("defaultProfile")
    public boolean defaultProfile;
    @Expose
    @SerializedName("current")
    public boolean current;
    @Expose
    @SerializedName("resource")
    public String resource;
    @Expose
    @SerializedName("volume")
    public Volume volume;
    @Expose
    @SerializedName("axes")
    public Axes axes;
    @Expose
    @SerializedName("heatedBed")
    public boolean heatedBed;
    @Expose
    @SerializedName("heatedChamber")
    public boolean heatedChamber;
    @Expose
    @SerializedName("extruder")
    public Extruder extruder;
}
