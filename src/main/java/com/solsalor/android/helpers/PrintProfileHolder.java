/*
 * Holds nothing: the constructor accepts a Thing and stores none of it.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Thing;

public class PrintProfileHolder {

    public PrintProfileHolder(Thing thing) {
    }
}
