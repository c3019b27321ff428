/*
 * Carries a single int count, set by the constructor and publicly mutable.
 */
package com.solsalor.android.helpers;

public class CountHolder {
    public int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
