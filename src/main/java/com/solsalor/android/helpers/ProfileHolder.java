/*
 * Wraps one Thing object, kept by reference in the public profile field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Thing;

public class ProfileHolder {
    public Thing profile;
    public ProfileHolder(Thing json) {
        this.profile = json;
    }

}
