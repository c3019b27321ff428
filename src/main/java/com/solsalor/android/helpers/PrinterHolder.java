/*
 * Wraps one Design2 in a public, mutable field set by the constructor.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Design2;

public class PrinterHolder {

    public Design2 printer;

    public PrinterHolder(Design2 printer) {
        this.printer = printer;
    }
}
