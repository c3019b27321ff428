/*
 * Declares a class whose only constructor takes a Media, ignores it and keeps no state.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Media;

public class ViewFactory {

    public ViewFactory(Media media) {
    }
}
