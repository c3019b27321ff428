/*
 * Holds nothing: the constructor accepts a Design2 and stores none of it.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Design2;

public class ModelHolder {

    public ModelHolder(Design2 model) {
    }
}
