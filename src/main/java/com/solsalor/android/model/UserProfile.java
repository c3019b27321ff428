/*
 * Gson-mapped profile of a user: identity, contact and login ids, reputation, level, follow
 * relations, privacy, links, subscription and onboarding flags. UserLevel gives a localized label,
 * and static helpers map a level to a colour resource and to its resolved colour, which loadAvatar
 * uses for the avatar border. Other methods format counters and check whether the profile is
 * complete. hasActiveSubscription decides access from the app config first and the subscription
 * status second.
 */
package com.solsalor.android.model;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.network.api.ConfigApi;

import java.io.Serializable;

public class UserProfile implements Serializable {

    /**
     * Because this no-argument constructor exists, Gson builds instances through it and the field
     * defaults below, such as level = COMMON, apply.
     */
    public UserProfile() {

    }

    //
    // Nested classes
    //
    public enum UserLevel {
        @SerializedName("common") COMMON,
        @SerializedName("uncommon") UNCOMMON,
        @SerializedName("unusual") UNUSUAL,
        @SerializedName("epic") EPIC,
        @SerializedName("legendary") LEGENDARY;

        public String getLabel(Context ctx) {
            switch (this) {
                case EPIC:
                    return ctx.getString(R.string.epic);
                case UNUSUAL:
                    return ctx.getString(R.string.unusual);
                case COMMON:
                    return ctx.getString(R.string.common);
                case UNCOMMON:
                    return ctx.getString(R.string.uncommon);
                case LEGENDARY:
                    return ctx.getString(R.string.legendary);
                default:
                    // Java needs a return on every path; all five constants are handled above.
                    return "";
            }
        }
    }

    @SerializedName("reputation")
    @Expose
    public int reputation;

    @SerializedName("subscription")
    @Expose
    public Subscription subscription;

    @SerializedName("new_histories_count")
    @Expose
    public int newHistoriesCount;

    @SerializedName("official")
    @Expose
    public boolean official;

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("surname")
    @Expose
    public String surname;

    @SerializedName("email")
    @Expose
    public String email;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("email_verified")
    @Expose
    public boolean emailVerified;

    @SerializedName("push_id")
    @Expose
    public String pushId;

    @SerializedName("nick")
    @Expose
    public String nick;

    @SerializedName("image_url")
    @Expose
    public String imageUrl;

    @SerializedName("facebook_id")
    @Expose
    public String facebookId;

    @SerializedName("gmail_id")
    @Expose
    public String gmailId;

    @SerializedName(value = "new_histories")
    @Expose
    public boolean newHistories;

    @SerializedName("badges_count")
    @Expose
    public int badgesCount;

    @SerializedName("followers_count")
    @Expose
    public int followersCount;

    @SerializedName("following")
    @Expose
    public Invitation following;

    @SerializedName("follower")
    @Expose
    public Invitation follower;

    @SerializedName("profile_privacy")
    @Expose
    public PrivacyLevel profilePrivacy;

    @SerializedName("invite_link")
    @Expose
    public String inviteLink;

    @SerializedName("share_link")
    @Expose
    public String shareLink;

    /**
     * Stays COMMON when the JSON omits the level. getLevelColor needs a non-null level, because
     * switching on null throws a NullPointerException.
     */
    @SerializedName("level")
    @Expose
    public UserLevel level = UserLevel.COMMON;

    @SerializedName("new_register")
    @Expose
    public boolean newRegister = false;

    @SerializedName("terms_accepted")
    @Expose
    public boolean termsAccepted = false;

    @SerializedName("marketing_allowed")
    @Expose
    public boolean marketingAllowed = false;

    public void loadAvatar(Context ctx, CircularImageView imageView) {
        Glide.with(ctx).load(imageUrl).centerCrop().into(imageView);
        // The border colour follows the level, e.g. EPIC uses colorEpic.
        imageView.setBorderColor(getLevelColorValue(ctx, level));
    }

    public String getFollowersCountText() {
        return TextLinkUtils.formatCount(followersCount);
    }

    public String getReputationText() {
        return TextLinkUtils.formatCount(reputation);
    }

    public boolean isProfileComplete() {
        // Requires name and nick to be non-null (empty strings pass) and the terms to be accepted;
        // surname and email are not checked.
        return name != null && nick != null && termsAccepted;
    }

    public static int getLevelColor(UserLevel level) {
        switch (level) {
            case EPIC:
                return R.color.colorEpic;
            case UNUSUAL:
                // UNUSUAL is drawn with the colorRare resource.
                return R.color.colorRare;
            case COMMON:
                return R.color.colorCommon;
            case UNCOMMON:
                return R.color.colorUncommon;
            case LEGENDARY:
                return R.color.colorLegenday;
            // Covers no listed constant; all five are matched above.
            default:
                return R.color.colorCommon;
        }
    }

    public static int getLevelColorValue(Context ctx, UserLevel level) {
        // Resolves the resource id from getLevelColor into an ARGB colour value.
        return ctx.getResources().getColor(getLevelColor(level));
    }

    public String getBadgesCountText() {
        return TextLinkUtils.formatCount(badgesCount);
    }

    public boolean hasActiveSubscription(Activity mActivity) {

        AppConfig config = ConfigApi.loadConfig(mActivity);
        // When premium is switched off in the config, every user counts as subscribed. A null
        // config falls through to the subscription check.
        if(config != null && !config.premiumEnabled) {
            return true;
        }
        if(subscription != null && subscription.status != null) {
            // Active, trial and paused all grant access. Any other status, a null status or no
            // subscription gives false.
            return subscription.status == Subscription.SubscriptionStatus.ACTIVE
                    || subscription.status == Subscription.SubscriptionStatus.TRIAL
                    || subscription.status == Subscription.SubscriptionStatus.PAUSED;
        }
        return false;
    }

}
