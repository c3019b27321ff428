/*
 * Gson model of a report against a target, with a reason, user, optional message and parent id.
 * The two nested enums map JSON strings to constants and turn those constants into localized
 * labels from string resources.
 */
package com.solsalor.android.model;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;

import java.io.Serializable;

public class Report implements Serializable {

    /**
     * Reasons a report can give, each serialized as its snake_case string.
     */
    public enum ReportReason {

        @SerializedName("spam")
        SPAM,

        @SerializedName("offensive")
        OFFENSIVE,

        @SerializedName("hate_speech")
        HATE_SPEECH,

        @SerializedName("nudity")
        NUDITY,

        @SerializedName("violence")
        VIOLENCE,

        @SerializedName("terrorism")
        TERRORISM,

        @SerializedName("copyright")
        COPYRIGHT,

        @SerializedName("harassment")
        HARASSMENT,

        @SerializedName("unauthorized_sales")
        UNAUTHORIZED_SALES,

        @SerializedName("other")
        OTHER;

        /**
         * Each reason maps to one string resource. The switch covers all ten constants, so the
         * trailing empty return is reached by none of them.
         */
        public String getLabel(Context context) {
            switch (this) {
                case SPAM: return context.getString(R.string.spam);
                case OFFENSIVE: return context.getString(R.string.offensive);
                case HATE_SPEECH: return context.getString(R.string.hate_speech);
                case NUDITY: return context.getString(R.string.nudity);
                case VIOLENCE: return context.getString(R.string.violence);
                case TERRORISM: return context.getString(R.string.terrorism);
                case COPYRIGHT: return context.getString(R.string.copyrith_violation);
                case HARASSMENT: return context.getString(R.string.harassment);
                case UNAUTHORIZED_SALES: return context.getString(R.string.unauthorized_sales);
                case OTHER: return context.getString(R.string.other);
            }
            return "";
        }

    }

    /**
     * Kinds of target a report can point to; targetId is read in the light of this type.
     */
    public enum ReportTargetType {

        @SerializedName("comment")
        COMMENT,

        @SerializedName("publication")
        PUBLICATION,

        @SerializedName("material")
        MATERIAL,

        @SerializedName("print_profile")
        PRINT_PROFILE,

        @SerializedName("printable_item")
        PRINTABLE_ITEM,

        @SerializedName("model_priner")
        MODEL_PRINTER,

        @SerializedName("user")
        USER;

        /**
         * Only PUBLICATION and COMMENT have labels; every other target type returns an empty
         * string. This method takes an Activity, whereas ReportReason.getLabel takes any Context.
         */
        public String getLabel(Activity context) {
            switch (this) {
                case PUBLICATION: return context.getString(R.string.publication);
                case COMMENT: return context.getString(R.string.comment);
            }
            return "";
        }
    }

    @Expose
    @SerializedName("id")
    public String reportId;

    @Expose
    @SerializedName("target_id")
    public String targetId;

    @Expose
    @SerializedName("target_type")
    public ReportTargetType targetType;

    @Expose
    @SerializedName("reason")
    public ReportReason reason;

    @Expose
    @SerializedName("created_at")
    public long createdAt;

    @Expose
    @SerializedName("user_id")
    public String userId;

    /**
     * user nests a full profile next to the bare userId.
     */
    @Expose
    @SerializedName("user")
    public UserProfile user;

    /**
     * Free text of the report, read from the key "msg".
     */
    @Expose
    @SerializedName("msg")
    public String message;

    @Expose
    @SerializedName("parent_id")
    public String parentId;

}
