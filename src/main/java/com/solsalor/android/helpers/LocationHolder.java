/*
 * Wraps one Collection2 object, kept by reference in the public location field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Collection2;

public class LocationHolder {
    public Collection2 location;

    public LocationHolder(Collection2 json) {
        this.location = json;
    }

}
