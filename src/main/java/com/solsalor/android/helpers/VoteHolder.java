/*
 * Wraps one Group object, kept by reference in the public vote field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Group;

public class VoteHolder {
    public Group vote;

    public VoteHolder(Group user) {
        this.vote = user;
    }
}
