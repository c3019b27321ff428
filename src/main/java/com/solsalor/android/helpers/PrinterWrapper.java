/*
 * Wraps one Design2, passed in as bom, in the public printer field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Design2;

public class PrinterWrapper {
    public Design2 printer;

    public PrinterWrapper(Design2 bom) {
        this.printer = bom;
    }
}
