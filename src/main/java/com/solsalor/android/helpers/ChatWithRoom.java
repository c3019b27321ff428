/*
 * Wraps a UserProfile and stores the given Invitation in that same profile's following field, so
 * the caller's object changes too.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.UserProfile;

public class ChatWithRoom {
    public UserProfile chat;
    public ChatWithRoom(UserProfile json, Invitation following) {
        this.chat = json;
        this.chat.following = following;
    }
}
