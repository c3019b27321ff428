/*
 * Gson-mapped publication: a title, a media item, the source it came from and a creation time
 * formatted as day/month/year with 24-hour time.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.SerializedName;
import com.solsalor.android.helpers.TimeFormatUtils;

public class Publication {

    public enum Source {
        @SerializedName("cloud") CLOUD,
        @SerializedName("octoprint") OCTOPRINT;
    }

    @SerializedName("media")
    public Media media;

    @SerializedName("source")
    public Source source;

    @SerializedName("title")
    public String title;

    @SerializedName("created_at")
    public long createdAt;

    /**
     * Explicit no-argument constructor that Gson can use to create instances.
     */
    public Publication() {

    }

    public String getFormattedDate() {
        return TimeFormatUtils.formatDateWithPattern("dd/MM/yyyy HH:mm", createdAt);
    }

}
