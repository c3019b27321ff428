/*
 * Wraps one Group object, kept by reference in the public account field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Group;

public class AccountHolder {
    public Group account;

    public AccountHolder(Group json) {
        this.account = json;
    }

}
