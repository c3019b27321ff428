/*
 * Gson-mapped group record: title, image, access and privacy settings, the current user's
 * membership and the subjects the group is tagged with. The Access and Privacy enums turn their
 * constants into localized labels and descriptions, which getSummary joins. addSubject creates the
 * subject list on first use and drops duplicates through containsSubject. getSubjectsByType
 * filters that list by kind.
 */
package com.solsalor.android.model;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.GroupSubject.SubjectType;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("image_url")
    @Expose
    public String imageUrl;

    @SerializedName("access")
    @Expose
    public Access access;

    @SerializedName("privacy")
    @Expose
    public Privacy privacy;

    @SerializedName("created_at")
    @Expose
    public long createdAt;

    @SerializedName("members_count")
    @Expose
    public int membersCount;

    @SerializedName("member")
    @Expose
    public GroupMember member;

    @SerializedName("subjects")
    @Expose
    public ArrayList<GroupSubject> subjects;

    @SerializedName("share_link")
    @Expose
    public String shareLink;

    @SerializedName("unread_publications")
    @Expose
    public int unreadPublications = 0;

    public String localImage = null;

    public enum Access {
        @SerializedName("free") FREE,
        @SerializedName("request") REQUEST;


        /**
         * Java needs a return on every path, so the default branch returns an empty string even
         * though FREE and REQUEST cover every constant.
         */
        public String getLabel(Context context) {
            switch (this) {
                case FREE:
                    return context.getString(R.string.access_free);
                case REQUEST:
                    // REQUEST is shown with the access_private string.
                    return context.getString(R.string.access_private);
                default:
                    return "";
            }
        }
        public String getDescription(Context context) {
            switch (this) {
                case FREE:
                    return context.getString(R.string.any_user_can_become_a_member__the_publications_and_members_of_the_group_are_public);
                case REQUEST:
                    return context.getString(R.string.users_have_to_send_a_request_for_become_a_member__admins_hace_to_accept_the_request_bedore_any_user_can_access_to_group_publications_and_members);
                default:
                    return "";
            }
        }
    }

    public enum Privacy {
        @SerializedName("public") PUBLIC,
        @SerializedName("private") PRIVATE;

        public String getLabel(Context context) {
            switch (this) {
                case PUBLIC:
                    return context.getString(R.string.visibility_public);
                case PRIVATE:
                    return context.getString(R.string.visibility_private);
                default:
                    return "";
            }
        }

        public String getDescription(Context context) {
            switch (this) {
                case PUBLIC:
                    return context.getString(R.string.any_user_can_find_the_group);
                case PRIVATE:
                    return context.getString(R.string.only_users_with_the_ling_group_or_invited_can_find_the_group);
                default:
                    return "";
            }
        }

    }

    public void loadImage(Context ctx, ImageView imageView) {
        // A null URL leaves whatever image the view already shows in place.
        if (imageUrl != null) {
            Glide.with(ctx).load(imageUrl).centerCrop().into(imageView);
        }
    }

    public String getSummary(Context ctx) {
        // Gives "<access label> / <privacy label>". Both access and privacy must be set, or
        // dereferencing them throws a NullPointerException.
        return String.format("%s / %s", access.getLabel(ctx), privacy.getLabel(ctx));
    }

    public void addSubject(GroupSubject subject) {
        if (subjects == null) {
            subjects = new ArrayList<>();
        }
        // Adding the same language twice adds it only once, because containsSubject matches
        // language subjects by title.
        if (!containsSubject(subjects, subject)) {
            subjects.add(subject);
        }
    }

    // Language, country and printer-model subjects are matched by title, the others by id.
    public static boolean containsSubject(ArrayList<GroupSubject> subjects, GroupSubject subject) {
        // A null or empty list holds nothing, so the result is false.
        if (subjects != null && subjects.size() != 0) {
            for (GroupSubject subj : subjects) {
                // For these three kinds the comparison uses targetTitle. CountryTag and
                // LanguageTag put their code there and leave targetId null, so calling equals on
                // targetId would fail for them.
                if (subj.targetType == SubjectType.LANGUAGE || subj.targetType == SubjectType.COUNTRY || subj.targetType == SubjectType.MODEL_PRINTER) {
                    // The listed subject's title is the receiver of equals, so entries already in
                    // the list need a non-null title; the argument's title may be null.
                    if (subj.targetTitle.equals(subject.targetTitle) && subj.targetType == subject.targetType) {
                        return true;
                    }
                } else {
                    // MATERIAL subjects with the same targetId count as one; here the listed
                    // subject's targetId must be non-null.
                    if (subj.targetId.equals(subject.targetId) && subj.targetType == subject.targetType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always returns a new list, empty when subjects is null. Adding to or removing from it leaves
     * the group's own list unchanged.
     */
    public ArrayList<GroupSubject> getSubjectsByType(SubjectType type) {
        ArrayList<GroupSubject> list = new ArrayList<>();
        if (subjects == null) return list;
        for (GroupSubject subject : subjects) {
            if (subject.targetType == type) {
                list.add(subject);
            }
        }
        return list;
    }

    public String getMembersCountText() {
        return TextLinkUtils.formatCount(membersCount);
    }
}
