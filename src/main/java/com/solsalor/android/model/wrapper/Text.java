/*
 * Plain holder for one string, stored as given, including null.
 */
package com.solsalor.android.model.wrapper;

public class Text {
    public String text;

    public Text (String t) {
        text = t;
    }
}
