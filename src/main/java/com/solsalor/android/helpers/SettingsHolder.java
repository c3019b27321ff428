/*
 * Wraps one Thing object, kept by reference in the public settings field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Thing;

public class SettingsHolder {
    public Thing settings;
    public SettingsHolder(Thing json) {
        this.settings = json;
    }

}
