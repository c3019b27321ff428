/*
 * Callback that hands one Comment2 result to its caller.
 */
package com.solsalor.android.views.popup;

import com.solsalor.android.model.Comment2;

public interface ResultCallback {
    void onResult(Comment2 result);
}
