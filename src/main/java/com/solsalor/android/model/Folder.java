/*
 * Gson model of a folder with privacy, a parent link, creation time and an optional hex color.
 * getColor fills a missing color with a random pick and stores it in colorHex, so later calls on
 * the same object return that same color.
 */
package com.solsalor.android.model;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.helpers.TextLinkUtils;

import java.io.Serializable;
import java.util.Random;

public class Folder implements Serializable {

    public enum FolderPrivacy {

        @SerializedName("private")
        PRIVATE,

        @SerializedName("public")
        PUBLIC,

        @SerializedName("friends")
        FRIENDS
    }

    @Expose
    @SerializedName("id")
    public String folderId;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("privacy")
    public FolderPrivacy privacy;

    @Expose
    @SerializedName("parent_id")
    public String parentId;

    @Expose
    @SerializedName("created_at")
    public long createdAt;

    /**
     * parent nests a full Folder, so a chain of parents arrives as nested objects.
     */
    @Expose
    @SerializedName("parent")
    public Folder parent;

    @Expose
    @SerializedName("color_hex")
    public String colorHex;

    public int getColor(Context context) {
        if (colorHex == null) {
            // nextInt(19) yields an index from 0 to 18 for TextLinkUtils.getSearchColor.
            int color = TextLinkUtils.getSearchColor(context, new Random().nextInt(19));
            // Masks off the alpha and prints six hex digits: 0xFF1E88E5 becomes "#1E88E5", which
            // Color.parseColor reads back as opaque.
            colorHex = String.format("#%06X", (0xFFFFFF & color));
            return color;
        } else {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            return Color.parseColor(colorHex);
        }
    }

}
