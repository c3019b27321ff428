/*
 * Wraps one Printer2 object, kept by reference in the public post field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Printer2;

public class PostHolder {
    public Printer2 post;

    public PostHolder(Printer2 json) {
        this.post = json;
    }

}
