/*
 * Pairs a mention string with the Attachment given as its owner, both stored as passed.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Attachment;

public class MentionHolder {
    public String mention;
    public Attachment owner;

    public MentionHolder(String match, Attachment owner) {
        this.mention = match;
        this.owner = owner;
    }
}
