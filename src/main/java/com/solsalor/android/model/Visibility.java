/*
 * Three-way visibility decoded from "public", "friends" or "private". Unlike the other visibility
 * enums it offers only getDescription, which returns a short localized name per constant. The
 * empty string is returned only if a constant lacks a case.
 */
package com.solsalor.android.model;

import android.content.Context;

import com.solsalor.android.R;

public enum Visibility {

    @com.google.gson.annotations.SerializedName("public")
    PUBLIC,
    @com.google.gson.annotations.SerializedName("friends")
    FRIENDS,
    @com.google.gson.annotations.SerializedName("private")
    PRIVATE;

    public String getDescription(Context context) {
        switch (this) {
            case FRIENDS:
                return context.getString(R.string.followes);
            case PRIVATE:
                return context.getString(R.string._private);
            case PUBLIC:
                return context.getString(R.string._public);
        }
        return "";
    }

}
