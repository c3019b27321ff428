/*
 * Wraps one Group object, kept by reference in the public user field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Group;

public class UserHolder {
    public Group user;

    public UserHolder(Group payload) {
        this.user = payload;
    }
}
