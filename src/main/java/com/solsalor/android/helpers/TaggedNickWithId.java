/*
 * Holds a matched nick text, the ReceiverType it came from and an extra tag string; the
 * constructor takes them in the order type, text, tag.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Receivable.ReceiverType;

public class TaggedNickWithId {
    public String text;
    public ReceiverType source;
    public String tag;
    public TaggedNickWithId(ReceiverType receiverType, String match, String tag) {
        this.text = match;
        this.source = receiverType;
        this.tag = tag;
    }
}
