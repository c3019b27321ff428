/*
 * Declares a class whose only constructor takes a Post, ignores it and keeps no state.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Post;

public class RouteBuilder {

    public RouteBuilder(Post post) {
    }


}
