/*
 * Visibility choice for a 3D model, which Gson decodes from "private", "friends" or "public". Each
 * constant supplies a short localized label and a longer description, both read from string
 * resources through the given Context. The trailing empty string is reached only if a constant is
 * added without a matching case.
 */
package com.solsalor.android.model;

import android.content.Context;

import com.solsalor.android.R;

public enum ModelVisibility {

    @com.google.gson.annotations.SerializedName("private")
    PRIVATE,
    @com.google.gson.annotations.SerializedName("friends")
    FRIENDS,
    @com.google.gson.annotations.SerializedName("public")
    PUBLIC;


    public String getDescription(Context context) {
        switch (this) {
            case FRIENDS:
                return context.getString(R.string.only_your_followers_can_see_the_3D_model_);
            case PRIVATE:
                return context.getString(R.string.only_you_can_see_the_3d_model);
            case PUBLIC:
                return context.getString(R.string.any_user_can_see_the_3d_model);
        }
        return "";
    }

    public String getLabel(Context context) {
        switch (this) {
            // FRIENDS is shown with the followers label.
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
