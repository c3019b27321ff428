/*
 * Wraps one Comment object, kept by reference in the public album field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Comment;

public class AlbumHolder {
    public Comment album;

    public AlbumHolder(Comment json) {
        this.album = json;
    }

}
