/*
 * Gson-mapped filament record: title, colour, material, diameter, brand, temperature range, media
 * and social counters. The enums translate wire strings into constants and give display text.
 * Helper methods turn the raw fields into a diameter label, a temperature-range string, a
 * capitalised colour name and a parsed colour for the UI. Serializable so a whole filament can be
 * handed between components.
 */
package com.solsalor.android.model;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;
import com.solsalor.android.helpers.UnitUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Filament implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("color_name")
    @Expose
    public String colorName;

    @SerializedName("color_hex")
    @Expose
    public String colorHex;

    @SerializedName("type")
    @Expose
    public MaterialType type;

    @SerializedName("diameter")
    @Expose
    public Diameter diameter;

    @SerializedName("brand_id")
    @Expose
    public String brandId;

    @SerializedName("brand")
    @Expose
    public Collection brand;

    @SerializedName("comments_count")
    @Expose
    public int commentsCount;

    @SerializedName("min_temp")
    @Expose
    public int minTemp;

    @SerializedName("max_temp")
    @Expose
    public int maxTemp;

    @SerializedName(value = "media")
    @Expose
    public ArrayList<Media> media;

    @SerializedName(value = "makes")
    @Expose
    public ArrayList<Media> makes;

    @SerializedName("link")
    @Expose
    public String link;

    @SerializedName("share_link")
    @Expose
    public String shareLink;

    /**
     * The implicit no-argument constructor lets Gson run these initialisers, so iLikeIt and
     * likesCount start at false and 0 when the JSON omits them.
     */
    @SerializedName("i_like_it")
    @Expose
    public boolean iLikeIt = false;

    @SerializedName("likes_count")
    @Expose
    public int likesCount = 0;

    public enum MaterialType {
        @SerializedName("abs") ABS,
        @SerializedName("pla") PLA,
        @SerializedName("hips") HIPS,
        @SerializedName("asa") ASA,
        @SerializedName("petg") PETG,
        @SerializedName("pla-pha") PLA_PHA,
        @SerializedName("pva") PVA,
        @SerializedName("nylon") NYLON;

        public String getDisplayName() {
            // PLA_PHA becomes "PLA-PHA"; toUpperCase changes nothing because the constant names
            // are already upper case.
            return name().toUpperCase().replace("_", "-");
        }
    }

    public enum Diameter {

        /**
         * The stored number is in hundredths of a millimetre: 175 stands for 1.75 mm.
         */
        @SerializedName("175") D175(175),
        @SerializedName("285") D285(285),
        @SerializedName("290") D290(290),
        @SerializedName("300") D300(300);

        private int mm;

        Diameter(int mm) {
            this.mm = mm;
        }

        public String getLabel(Context context) {
            // Divides by 100f, so D285 passes 2.85, and the label is always formatted in the
            // metric system.
            return UnitUtils.formatDistanceValue(mm / 100f, UnitUtils.UnitSystem.METRIC);
        }

    }

    public String getTemperatureRange(Context context) {
        return UnitUtils.formatTemperatureRange(context, this.minTemp, this.maxTemp);
    }

    public String getCapitalizedColorName() {
        if (colorName != null) {
            // Upper-cases only the first character, so "red" gives "Red". A non-null colorName
            // needs at least one character for substring(0, 1).
            return colorName.substring(0, 1).toUpperCase() + colorName.substring(1);
        }
        return "";
    }

    public int getColor(Context context) {
        // Without a hex value the app's primary colour resource is used. Otherwise
        // Color.parseColor reads strings such as "#FF8800" and throws IllegalArgumentException for
        // text it cannot parse.
        return colorHex == null ? context.getResources().getColor(R.color.colorPrimary) : Color.parseColor(colorHex);
    }

}
