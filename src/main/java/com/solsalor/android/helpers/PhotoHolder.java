/*
 * Wraps one Comment object, kept by reference in the public photo field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Comment;

public class PhotoHolder {
    public Comment photo;

    public PhotoHolder(Comment json) {
        this.photo = json;
    }

}
