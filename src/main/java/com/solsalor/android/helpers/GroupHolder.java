/*
 * Wraps one UserProfile, kept by reference in the public group field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.UserProfile;

public class GroupHolder {
    public UserProfile group;

    public GroupHolder(UserProfile group) {
        this.group = group;
    }
}
