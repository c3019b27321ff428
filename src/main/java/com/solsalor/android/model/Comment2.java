/*
 * Gson model of a comment that inherits the receiver id and type from Receivable: text, author,
 * media, attachments, counts, creation time and like state. replies has no @Expose, so a Gson that
 * skips unexposed fields ignores it. The parsed-text holder is built lazily and is kept out of
 * Java serialization.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.helpers.TimeFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Comment2 extends Receivable implements Serializable {

    @Expose
    @SerializedName("id")
    public String commentId;

    @Expose
    @SerializedName("text")
    public String text;

    @Expose
    @SerializedName("user")
    public UserProfile user;

    @Expose
    @SerializedName("media")
    public ArrayList<Media> media;

    @Expose
    @SerializedName("attachments")
    public ArrayList<Attachment> attachments;

    @Expose
    @SerializedName("replies_count")
    public int repliesCount;

    @Expose
    @SerializedName("created_at")
    public long createdAt;

    @Expose
    @SerializedName("likes_count")
    public int likesCount;

    @Expose
    @SerializedName("editable")
    public boolean editable;

    @Expose
    @SerializedName("i_like_it")
    public boolean iLikeIt = false;

    public ArrayList<Comment2> replies;
    /**
     * This field is transient, so a serialized comment drops it, and getParsedText builds a fresh
     * one after deserialization.
     */
    private transient LinkMetaData parsedText;


    /**
     * Returns null when there is no text. Otherwise it creates one empty LinkMetaData on the first
     * call and reuses it after that.
     */
    public LinkMetaData getParsedText() {
        if (text == null) return null;
        if (parsedText == null) parsedText = new LinkMetaData();
        return parsedText;
    }

    public String getCreatedAtText() {
        return TimeFormatUtils.formatDate(createdAt);
    }
}
