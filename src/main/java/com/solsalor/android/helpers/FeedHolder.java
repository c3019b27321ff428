/*
 * Wraps one Printer2 object, kept by reference in the public feed field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Printer2;

public class FeedHolder {
    public Printer2 feed;

    public FeedHolder(Printer2 json) {
        this.feed = json;
    }

}
