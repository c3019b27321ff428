/*
 * Wraps a list of tag strings; the given ArrayList is kept by reference, so later changes to it
 * show here.
 */
package com.solsalor.android.helpers;

import java.util.ArrayList;

public class TagList {
    public ArrayList<String> tags;
    public TagList(ArrayList<String> tags) {
        this.tags = tags;
    }
}
