/*
 * Wraps the Facebook SDK AppEventsLogger to send app events with fixed event names and parameter
 * keys. The logger is created once in the constructor. A null Context leaves it null, and every
 * log method then returns without doing anything. Methods that take an amount pass it as the
 * numeric value argument of logEvent, and the other details go in a Bundle.
 */
package com.solsalor.android.social;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookEventLogger {

    private AppEventsLogger logger;

    public FacebookEventLogger(Context context) {
        if (context == null) {
            return;
        }
        logger = AppEventsLogger.newLogger(context);
    }

    /**
     * Sends the registration method text under fb_registration_method.
     */
    public void logRegistration(String method) {
        if (logger == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("fb_registration_method", method);
        logger.logEvent("fb_mobile_complete_registration", params);
    }


    /**
     * cost becomes the event's value, while order id and currency travel in the bundle.
     */
    public void logSubscribe(String orderID, String currency, double cost) {
        if (logger == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("fb_order_id", orderID);
        params.putString("fb_currency", currency);
        logger.logEvent("Subscribe", cost, params);
    }

    /**
     * price is the event value, and the item count is stored as an integer parameter.
     */
    public void logCheckoutInitiated(String content, String contentID, String contentType, int numItems, String currency, double price) {
        if (logger == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("fb_content", content);
        params.putString("fb_content_id", contentID);
        params.putString("fb_content_type", contentType);
        params.putInt("fb_num_items", numItems);
        params.putString("fb_currency", currency);
        logger.logEvent("fb_mobile_initiated_checkout", price, params);
    }

    /**
     * Same shape as logSubscribe, under the StartTrial event name.
     */
    public void logStartTrial(String orderID, String currency, double cost) {
        if (logger == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("fb_order_id", orderID);
        params.putString("fb_currency", currency);
        logger.logEvent("StartTrial", cost, params);
    }

    public void logPaymentInfo(boolean success) {
        if (logger == null) {
            return;
        }
        Bundle params = new Bundle();
        // The boolean is sent as the integer 1 or 0.
        params.putInt("fb_success", success ? 1 : 0);
        logger.logEvent("fb_mobile_add_payment_info", params);
    }

}
