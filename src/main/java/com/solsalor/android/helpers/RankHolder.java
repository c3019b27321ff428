/*
 * Wraps one GroupMember, kept by reference in the public rank field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.GroupMember;

public class RankHolder {
    public GroupMember rank;
    public RankHolder(GroupMember user) {
        this.rank = user;
    }
}
