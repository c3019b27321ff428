/*
 * Gson-mapped description of one media file. Server fields such as url, thumbnail, dimensions and
 * owner come from JSON, while uploaded and localPath carry no annotations and are client-side
 * upload state. The three constructors cover three uses: an empty one for Gson, a local path plus
 * format for a file still to be sent, and URLs plus dimensions for an item already hosted.
 * MediaCollection uses localPath and uploaded to tell which items still need uploading, and
 * getPreviewUrl chooses the image to display.
 */
package com.solsalor.android.model;

import java.io.Serializable;

public class Media implements Serializable {

    @com.google.gson.annotations.SerializedName("url")
    @com.google.gson.annotations.Expose
    public String url;
    @com.google.gson.annotations.SerializedName("thumbnail_url")
    @com.google.gson.annotations.Expose
    public String thumbnailUrl;
    @com.google.gson.annotations.SerializedName("height")
    @com.google.gson.annotations.Expose
    public int height;
    @com.google.gson.annotations.SerializedName("width")
    @com.google.gson.annotations.Expose
    public int width;
    @com.google.gson.annotations.SerializedName("size")
    @com.google.gson.annotations.Expose
    public int size;
    @com.google.gson.annotations.SerializedName("type")
    @com.google.gson.annotations.Expose
    public MediaFormat type;
    @com.google.gson.annotations.SerializedName("title")
    @com.google.gson.annotations.Expose
    public String title = "title";
    @com.google.gson.annotations.SerializedName("id")
    @com.google.gson.annotations.Expose
    public String id;
    @com.google.gson.annotations.SerializedName("created_at")
    @com.google.gson.annotations.Expose
    public long createdAt;
    @com.google.gson.annotations.SerializedName("user")
    @com.google.gson.annotations.Expose
    public UserProfile user;
    @com.google.gson.annotations.SerializedName("editable")
    @com.google.gson.annotations.Expose
    public boolean editable;

    @com.google.gson.annotations.SerializedName("show_room")
    @com.google.gson.annotations.Expose
    public boolean showRoom;




    /**
     * Not exposed to Gson. MediaCollection.markUploaded sets it on every item whose localPath
     * matches the given path.
     */
    public boolean uploaded = false;


    // only for uploading
    public String localPath;

    public String getPreviewUrl() {
        // Falls back to the full url when there is no thumbnail. If both are null, the result is
        // null.
        return this.thumbnailUrl == null ? this.url : this.thumbnailUrl;
    }

    public Media() {

    }

    /**
     * Leaves url and id null. MediaCollection therefore counts this item as pending until its
     * uploaded flag is set.
     */
    public Media(String localPath, MediaFormat type) {
        this.localPath = localPath;
        this.type = type;

    }

    public Media(String url, String thumbnailUrl, int height, int width, MediaFormat type) {
        this.url = url;
        this.height = height;
        this.width = width;
        this.type = type;
        this.thumbnailUrl = thumbnailUrl;
    }

    public enum MediaFormat {
        @com.google.gson.annotations.SerializedName("video")
        VIDEO,
        @com.google.gson.annotations.SerializedName("image")
        IMAGE,
        @com.google.gson.annotations.SerializedName("profile_print")
        PROFILE_PRINT,
        @com.google.gson.annotations.SerializedName("stl")
        STL,
        @com.google.gson.annotations.SerializedName("gcode")
        GCODE
    }

    public enum MediaKind {
        @com.google.gson.annotations.SerializedName("printable_item")
        PRINTABLE_ITEM,
        @com.google.gson.annotations.SerializedName("material")
        MATERIAL,
        @com.google.gson.annotations.SerializedName("print_profile")
        PRINT_PROFILE,
        @com.google.gson.annotations.SerializedName("model_printer")
        MODEL_PRINTER
    }
}
