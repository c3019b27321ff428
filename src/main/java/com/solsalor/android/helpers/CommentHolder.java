/*
 * Wraps one Post, kept by reference in the public comment field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Post;

public class CommentHolder {
    public Post comment;

    public CommentHolder(Post json) {
        this.comment = json;
    }

}
