/*
 * Gson model of an upload: id, title, media list, creation time, edit flag and compression status.
 * Design reads STL payloads into this class and takes their media from getFirstMedia.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Upload implements Serializable {

    /**
     * Compression states as sent in JSON; if the key is missing, compression stays null.
     */
    public enum CompressionStatus {

        @SerializedName("done")
        DONE,

        @SerializedName("processing")
        PROCESSING,

        @SerializedName("not_need")
        NOT_NEED,

        @SerializedName("error")
        ERROR;
    }

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("media")
    public ArrayList<Media> media;

    @Expose
    @SerializedName("created_at")
    public long createdAt;

    @Expose
    @SerializedName("editable")
    public boolean editable;

    @Expose
    @SerializedName("compression")
    public CompressionStatus compression;

    /**
     * Returns null for a null or empty list, so callers must check the result.
     */
    public Media getFirstMedia() {
        if (media != null && media.size() > 0) return media.get(0);
        return null;

    }
}
