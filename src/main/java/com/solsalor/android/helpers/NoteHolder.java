/*
 * Wraps one Upload object, kept by reference in the public note field.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Upload;

public class NoteHolder {
    public Upload note;
    public NoteHolder(Upload json) {
        this.note = json;
    }

}
