/*
 * Wraps one Printer2 object, kept by reference in the public thread field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Printer2;

public class ThreadHolder {
    public Printer2 thread;

    public ThreadHolder(Printer2 json) {
        this.thread = json;
    }

}
