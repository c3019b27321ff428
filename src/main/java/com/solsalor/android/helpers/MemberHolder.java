/*
 * Wraps one Group object, kept by reference in the public member field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Group;

public class MemberHolder {
    public Group member;

    public MemberHolder(Group json) {
        this.member = json;
    }

}
