/*
 * Records one mention as its matched text, the ReceiverType it came from and an isSelf flag; the
 * constructor takes the type first, then text, then flag.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Receivable.ReceiverType;

public class MentionMatch {
    public String text;
    public boolean isSelf;
    public ReceiverType source;
    public MentionMatch(ReceiverType receiverType, String match, boolean isSelf) {
        this.text = match;
        this.isSelf = isSelf;
        this.source = receiverType;
    }
}
