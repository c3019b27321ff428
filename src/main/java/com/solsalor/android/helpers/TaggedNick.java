/*
 * Records a matched nick text and the ReceiverType it came from; the constructor takes the type
 * first.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Receivable.ReceiverType;

public class TaggedNick {
    public String text;
    public ReceiverType source;
    public TaggedNick(ReceiverType receiverType, String match) {
        this.text = match;
        this.source = receiverType;
    }
}
