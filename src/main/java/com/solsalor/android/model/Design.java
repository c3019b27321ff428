/*
 * Gson model of a design whose raw "object" payload is kept as a JsonObject and parsed on demand:
 * into an Upload for STL targets, or into a Collection2 for G-code targets. getMediaFile takes the
 * first media from that parse and caches it. getName returns that cached media's id, or else a
 * name set with setName. serializeObject and deserializeObject move the payload between the
 * JsonObject and the objectJson string; the parse methods see nothing until deserializeObject has
 * restored object.
 */
package com.solsalor.android.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.network.ErrorMapper;

import java.io.Serializable;

public class Design implements Serializable {

    public enum FileType {

        @SerializedName("stl")
        STL,

        @SerializedName("gcode")
        GCODE,
    }

    public enum Privacy {

        @SerializedName("private")
        PRIVATE,

        @SerializedName("public")
        PUBLIC,

        @SerializedName("friends")
        FRIENDS
    }

    @Expose
    @SerializedName("id")
    public String designId;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("folder_id")
    public String folderId;

    @Expose
    @SerializedName("folder")
    public Folder folder;

    @Expose
    @SerializedName("privacy")
    public Privacy privacy;

    @Expose
    @SerializedName("target_type")
    public FileType targetType;

    /**
     * This field is read from JSON but not written back, since serialize is false.
     */
    @SerializedName("object")
    @Expose(serialize = false)
    public JsonObject object;

    public boolean ready = false;

    @Expose
    @SerializedName("editable")
    public boolean editable;

    public String objectJson;

    public ErrorMapper.ErrorType pendingStatus = null;

    private Media mediaFile;
    private String name;

    public void setMediaFile(Media mediaFile) {
        this.mediaFile = mediaFile;
    }

    /**
     * Returns the cached media if it is set. Otherwise targetType must be non-null, because a
     * switch on a null enum throws.
     */
    public Media getMediaFile() {
        if (mediaFile != null) return mediaFile;

        switch (targetType) {
            case STL:
                // STL payloads are read as an Upload.
                Upload upload = parseUpload();
                if (upload != null && upload.getFirstMedia() != null) {
                    mediaFile = upload.getFirstMedia();
                }
                break;

            case GCODE:
                // GCODE payloads are read as a Collection2. If parsing fails or the list is empty,
                // mediaFile stays null and the next call tries again.
                Collection2 collection = parseObject();
                if (collection != null && collection.getFirstMedia() != null) {
                    mediaFile = collection.getFirstMedia();
                }
                break;
        }

        return mediaFile;
    }

    /**
     * Looks only at the cached mediaFile and does not call getMediaFile, so the id appears only
     * after getMediaFile or setMediaFile has set it.
     */
    public String getName() {
        if (mediaFile == null) return name;
        else return mediaFile.id;
    }

    public Collection2 parseObject() {
        if (object == null) return null;
        Collection2 result = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Only @Expose fields of the target class and its nested types are filled.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            result = gson.fromJson(object, Collection2.class);
        } catch (Exception e) {
        }
        // Any parse failure is swallowed and leaves result null.
        return result;
    }

    public Upload parseUpload() {
        if (object == null) return null;
        Upload result = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            result = gson.fromJson(object, Upload.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Clears object after copying its text, so object and objectJson hold the payload one at a
     * time.
     */
    public void serializeObject() {
        if (object != null) {
            objectJson = object.toString();
            object = null;
        }
    }

    /**
     * Rebuilds object from objectJson with a plain Gson; objectJson itself is kept.
     */
    public void deserializeObject() {
        if (objectJson != null) {
            object = new Gson().fromJson(objectJson, JsonObject.class);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

}
