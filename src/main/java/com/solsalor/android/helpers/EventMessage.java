package com.solsalor.android.helpers;

import com.solsalor.android.model.Notification;

/**
 * Wraps the Notification that SolsalorFirebaseMessagingService hands to EventBus while the app is
 * in the foreground.
 */
public class EventMessage {
    public Notification payload;
        public EventMessage(Notification message) {
            this.payload = message;
        }
    }
