/*
 * Wraps one Printer2 object, kept by reference in the public chat field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Printer2;

public class ChatHolder {
    public Printer2 chat;

    public ChatHolder(Printer2 json) {
        this.chat = json;
    }

}
