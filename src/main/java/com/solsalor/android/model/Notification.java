/*
 * Gson-mapped in-app notification with a type, target, sender-facing text, image and read flag.
 * subtitle is private, so it is written through setSubtitle and read through getFormattedSubtitle.
 * That method either returns the raw text or, when links are allowed, runs comment-type subtitles
 * through TextLinkUtils.linkifyMentions and strips bold tags.
 */
package com.solsalor.android.model;

import android.text.SpannableStringBuilder;

import com.solsalor.android.helpers.TextLinkUtils;

import java.io.Serializable;

public class Notification implements Serializable {


    @com.google.gson.annotations.SerializedName("id")
    @com.google.gson.annotations.Expose
    public String id;
    @com.google.gson.annotations.SerializedName("type")
    @com.google.gson.annotations.Expose
    public NotificationType type;
    @com.google.gson.annotations.SerializedName("receiver_id")
    @com.google.gson.annotations.Expose
    public String receiverId;
    @com.google.gson.annotations.SerializedName("target_id")
    @com.google.gson.annotations.Expose
    public String targetId;
    /**
     * A boxed Long, so it is null when the JSON has no created_at. Check it before unboxing.
     */
    @com.google.gson.annotations.SerializedName("created_at")
    @com.google.gson.annotations.Expose
    public Long createdAt;
    @com.google.gson.annotations.SerializedName("title")
    @com.google.gson.annotations.Expose
    public String title;

    @com.google.gson.annotations.SerializedName("subtitle")
    @com.google.gson.annotations.Expose
    private String subtitle;
    @com.google.gson.annotations.SerializedName("image_url")
    @com.google.gson.annotations.Expose
    public String imageUrl;
    @com.google.gson.annotations.SerializedName("read")
    @com.google.gson.annotations.Expose
    public boolean read;


    public String getFormattedSubtitle(boolean disableLinks) {

        // With links disabled the raw subtitle is returned unchanged, including any <strong>
        // markup, and it may be null.
        if (disableLinks)
            return subtitle;

        String string = subtitle;

        // type must be non-null here, because switching on a null enum throws
        // NullPointerException.
        switch (type) {
            case NEW_COMMENT:
            case COMMENT_MENTION:
                // Only comment and mention notifications go through mention handling. toString
                // drops any spans, so only text changes made by linkifyMentions remain.
                SpannableStringBuilder builder = TextLinkUtils.linkifyMentions(subtitle,null);

                // If linkifyMentions returns null, the original subtitle is kept.
                if (builder!=null)
                    string = builder.toString();
                break;
        }

        // Removes the bold tags literally, so "<strong>x</strong> replied" becomes "x replied". A
        // null subtitle reaching this line would throw.
        return string.replace("<strong>", "").replace("</strong>", "");
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Each constant is read from its lowercase snake_case JSON value.
     */
    public enum NotificationType {

        @com.google.gson.annotations.SerializedName("test")
        TEST,
        @com.google.gson.annotations.SerializedName("email_verified")
        EMAIL_VERIFIED,
        @com.google.gson.annotations.SerializedName("new_comment")
        NEW_COMMENT,
        @com.google.gson.annotations.SerializedName("new_like")
        NEW_LIKE,
        @com.google.gson.annotations.SerializedName("member_group_new")
        MEMBER_GROUP_NEW,
        @com.google.gson.annotations.SerializedName("member_group_request")
        MEMBER_GROUP_REQUEST,
        @com.google.gson.annotations.SerializedName("member_group_request_accepted")
        MEMBER_GROUP_REQUEST_ACCEPTED,
        @com.google.gson.annotations.SerializedName("member_type_modified")
        MEMBER_TYPE_MODIFIED,
        @com.google.gson.annotations.SerializedName("chat_message")
        CHAT_MESSAGE,
        @com.google.gson.annotations.SerializedName("publication_edited")
        PUBLICATION_EDITED,
        @com.google.gson.annotations.SerializedName("follower_request")
        FOLLOWER_REQUEST,
        @com.google.gson.annotations.SerializedName("follower_request_accepted")
        FOLLOWER_REQUEST_ACCEPTED,
        @com.google.gson.annotations.SerializedName("new_follower")
        NEW_FOLLOWER,
        @com.google.gson.annotations.SerializedName("user_invited")
        USER_INVITED,
        @com.google.gson.annotations.SerializedName("new_badge")
        NEW_BADGE,
        @com.google.gson.annotations.SerializedName("new_printer_status")
        NEW_PRINTER_STATUS,
        @com.google.gson.annotations.SerializedName("subscription_month_free")
        SUBSCRIPTION_MONTH_FREE,
        @com.google.gson.annotations.SerializedName("subscription_cancelled")
        SUBSCRIPTION_CANCELLED,
        @com.google.gson.annotations.SerializedName("subscription_free_cancelled")
        SUBSCRIPTION_FREE_CANCELLED,
        @com.google.gson.annotations.SerializedName("subscription_free_near_to_expire")
        SUBSCRIPTION_FREE_NEAR_TO_EXPIRE,
        @com.google.gson.annotations.SerializedName("reported_item")
        REPORTED_ITEM,
        @com.google.gson.annotations.SerializedName("comment_mention")
        COMMENT_MENTION,
        @com.google.gson.annotations.SerializedName("new_level")
        NEW_LEVEL,
        @com.google.gson.annotations.SerializedName("thingiverse_file_imported")
        THINGIVERSE_FILE_IMPORTED,

    }
}
