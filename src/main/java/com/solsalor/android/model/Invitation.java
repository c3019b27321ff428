/*
 * Gson model of an invitation linking a user to a target, with a creation time and an accepted,
 * pending or rejected status.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.helpers.TimeFormatUtils;

import java.io.Serializable;

public class Invitation implements Serializable {

    public enum InvitationStatus {

        @SerializedName("accepted")
        ACCEPTED,

        @SerializedName("pending")
        PENDING,

        @SerializedName("rejected")
        REJECTED
    }

    @Expose
    @SerializedName("id")
    public String invitationId;

    @Expose
    @SerializedName("user_id")
    public String userId;

    @Expose
    @SerializedName("target_id")
    public String targetId;

    @Expose
    @SerializedName("created_at")
    public long createdAt;

    @Expose
    @SerializedName("status")
    public InvitationStatus status;

    /**
     * Multiplies createdAt by 1000 before formatting it as day/month/year, so createdAt is read as
     * seconds.
     */
    public String getCreatedAtText() {
        return TimeFormatUtils.formatDateWithPattern("dd/MM/yyyy", createdAt * 1000);
    }

}
