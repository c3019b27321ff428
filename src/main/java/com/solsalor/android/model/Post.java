/*
 * Gson-mapped post that adds an id, author id, creation time, counters, privacy and per-user flags
 * to what MediaCollection holds, and formats its creation date for display.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.helpers.TimeFormatUtils;

import java.io.Serializable;

public class Post extends MediaCollection implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("created_at")
    @Expose
    public long createdAt;

    @SerializedName("user_id")
    @Expose
    public String userId;

    @SerializedName("comments_count")
    @Expose
    public int commentsCount;

    @SerializedName("i_like_it")
    @Expose
    public boolean iLikeIt;

    @SerializedName("privacy")
    @Expose
    public Visibility privacy;

    @SerializedName("editable")
    @Expose
    public boolean editable;

    @SerializedName("read")
    @Expose
    public boolean read;

    @SerializedName("likes_count")
    @Expose
    public int likesCount = 0;

    public String getCreatedDateText() {
        // Passes the raw createdAt to TimeFormatUtils.formatDate, so the stored time unit must
        // match what that helper expects.
        return TimeFormatUtils.formatDate(createdAt);
    }

}
