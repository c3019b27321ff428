/*
 * Gson-mapped record of one user's membership in a group. The JSON strings for role and status
 * become the nested enums, and the member's profile is embedded as a UserProfile. Being
 * Serializable, the whole object can be passed between components. getCreatedDate is the only
 * computed value: it turns the stored creation time into a day/month/year string.
 */
package com.solsalor.android.model;

import com.solsalor.android.helpers.TimeFormatUtils;

import java.io.Serializable;

public class GroupMember implements Serializable {


    @com.google.gson.annotations.SerializedName("id")
    @com.google.gson.annotations.Expose
    public String id;
    @com.google.gson.annotations.SerializedName("group_id")
    @com.google.gson.annotations.Expose
    public String groupId;
    @com.google.gson.annotations.SerializedName("user_id")
    @com.google.gson.annotations.Expose
    public String userId;
    @com.google.gson.annotations.SerializedName("type")
    @com.google.gson.annotations.Expose
    public MemberRole role;
    @com.google.gson.annotations.SerializedName("status")
    @com.google.gson.annotations.Expose
    public MembershipStatus status;
    @com.google.gson.annotations.SerializedName("created_at")
    @com.google.gson.annotations.Expose
    public long createdAt;
    @com.google.gson.annotations.SerializedName("notifications_enabled")
    @com.google.gson.annotations.Expose
    public boolean notificationsEnabled;

    @com.google.gson.annotations.SerializedName("user")
    @com.google.gson.annotations.Expose
    public UserProfile user;

    public String getCreatedDate() {
        // Converts seconds to milliseconds before formatting, for example 1000000000 becomes
        // 1000000000000. The product is a long because createdAt is a long, so it does not
        // overflow the way an int would.
        return TimeFormatUtils.formatDateWithPattern("dd/MM/yyyy", this.createdAt * 1000);
    }

    public enum MemberRole {
        @com.google.gson.annotations.SerializedName("admin")
        ADMIN,
        @com.google.gson.annotations.SerializedName("user")
        USER,
        @com.google.gson.annotations.SerializedName("owner")
        OWNER,
    }

    public enum MembershipStatus {
        @com.google.gson.annotations.SerializedName("pending")
        PENDING,
        @com.google.gson.annotations.SerializedName("accepted")
        ACCEPTED,
        @com.google.gson.annotations.SerializedName("banned")
        BANNED,
    }


}
