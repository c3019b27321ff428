/*
 * Gson model of a collection: id, title, private or public privacy, a media list, creation time
 * and flags. getFirstMedia gives the head of the media list, which Design uses for G-code targets.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Collection2 implements Serializable {

    public enum CollectionPrivacy {

        @SerializedName("private")
        PRIVATE,

        @SerializedName("public")
        PUBLIC
    }

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("privacy")
    public CollectionPrivacy privacy;

    @Expose
    @SerializedName("media")
    public ArrayList<Media> media;

    @Expose
    @SerializedName("created_at")
    public long createdAt;

    @Expose
    @SerializedName("temporal")
    public boolean temporal;

    @Expose
    @SerializedName("editable")
    public boolean editable;

    /**
     * Returns null when media is absent or empty, so callers must check the result before use.
     */
    public Media getFirstMedia() {
        if (media != null && media.size() > 0) return media.get(0);
        return null;
    }
}
