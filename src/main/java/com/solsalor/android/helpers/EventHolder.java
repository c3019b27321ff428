/*
 * Wraps one Comment object, kept by reference in the public event field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Comment;

public class EventHolder {
    public Comment event;

    public EventHolder(Comment json) {
        this.event = json;
    }

}
