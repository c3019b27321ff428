/*
 * Holds one shared print profile as Gson reads it from JSON: title and description, author,
 * privacy, slicer, quality, material, social counters, and a nested BasicParams block of slicer
 * settings. The enums map JSON strings to constants through @SerializedName and add display
 * helpers. loadImage is the only behaviour tied to the Android UI. The class and its nested types
 * implement Serializable so an instance can be passed around whole.
 */
package com.solsalor.android.model;

import android.content.Context;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker.FileItem;

import java.io.Serializable;
import java.util.ArrayList;

public class Design2 extends MediaCollection implements Serializable {

	/**
	 * Glide fetches slicerLogoUrl asynchronously, center-crops it to the view's bounds and sets it
	 * on imageView. The result of centerCrop() is cast back to RequestBuilder so that into() can
	 * be chained. A null slicerLogoUrl is handed to Glide as is.
	 */
	public void loadImage(Context context, ImageView imageView) {
		((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(context)
				.load(slicerLogoUrl)
				.centerCrop())
				.into(imageView);
	}


	/**
	 * Slicer settings block. When a key is absent, Gson leaves each float or int at 0, each
	 * boolean false, and each Setting or list null.
	 */
	public static class BasicParams implements Serializable
	{
        @Expose
        @SerializedName("layer_height")
		public float layerHeight;
        @Expose
        @SerializedName("filament_diameter")
		public float filamentDiameter;
        @Expose
        @SerializedName("fill_density")
		public float fillDensity;
        /**
         * Holds the chosen pattern as a key/value Setting. The available choices arrive separately
         * in infillPatterns, and nothing here checks that the choice is one of them.
         */
        @Expose
        @SerializedName("fill_pattern")
		public Setting fillPattern;
        @Expose
        @SerializedName("nozzle_diameter")
		public float nozzleDiameter;
        @Expose
        @SerializedName("cooling")
		public boolean cooling;
        @Expose
        @SerializedName("temperature")
		public float temperature;
        @Expose
        @SerializedName("bed_temperature")
		public float bedTemperature;
        @Expose
        @SerializedName("disable_fan_first_layers_count")
		public int disableFanFirstLayersCount;
        @Expose
        @SerializedName("first_layer_temperature")
		public float firstLayerTemperature;
        @Expose
        @SerializedName("first_layer_bed_temperature")
		public float firstLayerBedTemperature;
        @Expose
        @SerializedName("first_layer_height")
		public float firstLayerHeight;
        @Expose
        @SerializedName("first_layer_speed_percent")
		public float firstLayerSpeedPercent;
        @Expose
        @SerializedName("raft_enabled")
		public boolean raftEnabled;
        @Expose
        @SerializedName("brim_enabled")
		public boolean brimEnabled;
        @Expose
        @SerializedName("skirts")
		public int skirts;
        @Expose
        @SerializedName("supports_enabled")
		public boolean supportsEnabled;
        @Expose
        @SerializedName("support_buildplate_only")
		public boolean supportBuildplateOnly;
        @Expose
        @SerializedName("support_pattern")
		public Setting supportPattern;
        @Expose
        @SerializedName("gcode_flavor")
		public Setting gcodeFlavor;
        /**
         * Kept apart from gcodeFlavor, so the flavor the printer suggests and the one chosen can
         * differ.
         */
        @Expose
        @SerializedName("gcode_flavor_proposed_by_printer")
		public Setting gcodeFlavorProposedByPrinter;
        @Expose
        @SerializedName("support_patterns")
		public ArrayList<Setting> supportPatterns;
        @Expose
        @SerializedName("infill_patterns")
		public ArrayList<Setting> infillPatterns;
        @Expose
        @SerializedName("gcode_flavors")
		public ArrayList<Setting> gcodeFlavors;

        /**
         * Generic key/value option, used both for a single chosen setting and for the option
         * lists.
         */
        public static class Setting implements Serializable {
            @Expose
            @SerializedName("value")
			public String value;
            @Expose
            @SerializedName("key")
			public String key;
		}
	}

	/**
	 * The JSON values "fast", "medium" and "high" map to these constants. Gson turns an unknown
	 * string into null.
	 */
	public enum Quality {
		@SerializedName("fast")
		FAST, @SerializedName("medium")
		MEDIUM, @SerializedName("high")
		HIGH;

		/**
		 * Looks up the localized label for the current constant. The switch covers every constant,
		 * so the trailing empty string is never returned for a non-null value.
		 */
		public String label(Context context) {
			switch (this) {
			case FAST:
				return context.getString(R.string.fast);
			case MEDIUM:
				return context.getString(R.string.medium);
			case HIGH:
				return context.getString(R.string.high);
			}
			return "";
		}
	}

	public enum Slicer {
		@SerializedName("simplify3d")
		SIMPLIFY3D, @SerializedName("cura")
		CURA, @SerializedName("slic3r")
		SLIC3R, @SerializedName("slic3r_pe")
		SLIC3R_PRUSA;

		public String toSlicerKey() {
			switch (this) {
			case CURA:
				return "cura";
			case SLIC3R:
				return "slic3r";
			case SLIC3R_PRUSA:
				return "slic3r_pe";
			case SIMPLIFY3D:
				return "simplify3d";
			}
			return "";
		}

		/**
		 * Human-readable name for each constant. The empty string can't be reached for the four
		 * constants.
		 */
		public String displayName() {
			switch (this) {
			case CURA:
				return "Cura";
			case SLIC3R:
				return "Slic3r";
			case SLIC3R_PRUSA:
				return "Prusa Slicer";
			case SIMPLIFY3D:
				return "Simplify3D";
			}
			return "";
		}

		/**
		 * Returns a fixed web address for each constant.
		 */
		public String website() {
			switch (this) {
			case CURA:
				return "https://ultimaker.com/es/software/ultimaker-cura";
			case SLIC3R:
				return "https://slic3r.org";
			case SLIC3R_PRUSA:
				return "https://www.prusa3d.es/prusaslicer/";
			case SIMPLIFY3D:
				return "https://www.simplify3d.com/";
			}
			return "";
		}
	}

    /**
     * Initialized to false and 0. Gson builds the object through the implicit no-arg constructor,
     * so a payload without these keys still yields these defaults.
     */
    @Expose
    @SerializedName("i_like_it")
	public boolean iLikeIt = false;

    @Expose
    @SerializedName("likes_count")
	public int likesCount = 0;
    @Expose
    @SerializedName("comment_count")
	public int commentCount = 0;
	public FileItem extras;

    @Expose
    @SerializedName("id")
	public String designId;

    @Expose
    @SerializedName("title")
	public String title;
    @Expose
    @SerializedName("description")
	public String description;
    @Expose
    @SerializedName("created_at")
	public long createdAt;
    @Expose
    @SerializedName("privacy")
	public PrintProfileVisibility privacy;
    @Expose
    @SerializedName("user")
	public UserProfile user;
    @Expose
    @SerializedName("slicer")
	public Slicer slicer;
    @Expose
    @SerializedName("slicer_version")
	public String slicerVersion;
    @Expose
    @SerializedName("slicer_logo_url")
	public String slicerLogoUrl;
    @Expose
    @SerializedName("quality")
	public Quality quality;
    @Expose
    @SerializedName("material_type")
	public Filament.MaterialType materialType;
    @Expose
    @SerializedName("editable")
	public boolean editable;
    @Expose
    @SerializedName("share_link")
	public String shareLink;
    @Expose
    @SerializedName("makes")
	public ArrayList<Media> makes;
    @Expose
    @SerializedName("basic_params")
	public BasicParams basicParams;

}
