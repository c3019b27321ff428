/*
 * Visibility choice for a print profile, which Gson decodes from "private", "public" or "friends".
 * It offers the same label and description methods as ModelVisibility, with profile-specific
 * descriptions. The constants are declared in a different order, so their ordinal values differ
 * from ModelVisibility while their JSON names match.
 */
package com.solsalor.android.model;

import android.content.Context;

import com.solsalor.android.R;

public enum PrintProfileVisibility {


    @com.google.gson.annotations.SerializedName("private")
    PRIVATE,
    @com.google.gson.annotations.SerializedName("public")
    PUBLIC,
    @com.google.gson.annotations.SerializedName("friends")
    FRIENDS;


    public String getDescription(Context context) {
        switch (this) {
            case FRIENDS:
                return context.getString(R.string.only_your_followers_can_see_the_print_profile_);
            case PRIVATE:
                return context.getString(R.string.only_you_can_see_the_print_profle_);
            case PUBLIC:
                return context.getString(R.string.any_user_can_see_the_print_profile_);
        }
        return "";
    }

    public String getLabel(Context context) {
        switch (this) {
            case FRIENDS:
                return context.getString(R.string.visibility_followers);
            case PRIVATE:
                return context.getString(R.string.visibility_private);
            case PUBLIC:
                return context.getString(R.string.visibility_public);
        }
        return "";
    }

}
