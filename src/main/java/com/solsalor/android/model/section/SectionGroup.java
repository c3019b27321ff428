/*
 * A titled group of Section elements decoded by Gson, with an optional more Section and a DrawMode
 * read from draw_mode. Sections hold groups and groups hold sections, so the structure can nest to
 * any depth.
 */
package com.solsalor.android.model.section;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SectionGroup {

    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("more")
    public Section more;
    @Expose
    @SerializedName("draw_mode")
    public DrawMode drawMode;
    @Expose
    @SerializedName("elements")
    public ArrayList<Section> elements;


    /**
     * Constants map to the lowercase wire names in their annotations.
     */
    public enum DrawMode {
        @SerializedName("text") TEXT,
        @SerializedName("horizontal") HORIZONTAL,
        @SerializedName("grid") GRID,
        @SerializedName("linear") LINEAR,
        @SerializedName("tags") TAGS
    }
}
