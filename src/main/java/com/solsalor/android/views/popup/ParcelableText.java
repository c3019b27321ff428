/*
 * Mention token for the spyglass mentions library that carries only a user's nick. The same text
 * serves for display in every mode and for suggestions. Its id is derived from the text's hash. It
 * is Parcelable, storing that single string.
 */
package com.solsalor.android.views.popup;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.linkedin.android.spyglass.mentions.Mentionable;

import com.solsalor.android.model.UserProfile;

public class ParcelableText implements Mentionable{
    private String text;

    public ParcelableText(UserProfile profile){
        // The profile must be non-null, since its nick is read directly.
        text = profile.nick;
    }

    @Override
    @NonNull
    public String getTextForDisplayMode(MentionDisplayMode b) {
        return text;
    }

    @Override
    public String getSuggestiblePrimaryText() {
        return text;
    }

    /**
     * The nick is the mention's identity, so its hash serves as the id.
     */
    @Override
    public int getSuggestibleId() {
        // String.valueOf turns a null nick into "null", so the hash call never throws.
        return String.valueOf(text).hashCode();
    }

    @Override
    @NonNull
    public MentionDeleteStyle getDeleteStyle() {
        // FULL_DELETE removes the whole mention as one unit.
        return MentionDeleteStyle.FULL_DELETE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The parcel holds exactly one string, which the Parcel constructor reads back in the same
        // order.
        parcel.writeString(text);
    }

    public ParcelableText(Parcel parcel) {
        this.text = parcel.readString();
    }

    public static final Parcelable.Creator<ParcelableText> CREATOR = new Parcelable.Creator<ParcelableText>() {
        public ParcelableText createFromParcel(Parcel parcel) {
            return new ParcelableText(parcel);
        }

        public ParcelableText[] newArray(int i) {
            return new ParcelableText[i];
        }
    };
}
