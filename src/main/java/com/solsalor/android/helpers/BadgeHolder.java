/*
 * Wraps one GroupMember, kept by reference in the public badge field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.GroupMember;

public class BadgeHolder {
    public GroupMember badge;
    public BadgeHolder(GroupMember badge) {
        this.badge = badge;
    }

}
