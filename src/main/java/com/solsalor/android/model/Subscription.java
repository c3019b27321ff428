/*
 * Gson model of a subscription: its status, plan id, nested Plan and expiration time.
 * SubscriptionStatus is also the type of Plan.status, so both models share its JSON strings.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Subscription implements Serializable {

    public enum SubscriptionStatus {

        @SerializedName("incomplete")
        INCOMPLETE,

        @SerializedName("incomplete_expired")
        INCOMPLETE_EXPIRED,

        /**
         * JSON "trialing" maps to TRIAL, the only constant whose name differs from its string.
         */
        @SerializedName("trialing")
        TRIAL,

        @SerializedName("active")
        ACTIVE,

        @SerializedName("past_due")
        PAST_DUE,

        @SerializedName("canceled")
        CANCELED,

        @SerializedName("unpaid")
        UNPAID,

        @SerializedName("paused")
        PAUSED
    }

    @Expose
    @SerializedName("status")
    public SubscriptionStatus status;

    @Expose
    @SerializedName("plan_id")
    public String planId;

    @Expose
    @SerializedName("plan")
    public Plan plan;

    @Expose
    @SerializedName("expiration_date")
    public int expirationDate;

    /**
     * Works the same way as Plan.getExpirationDate: seconds are widened to long and scaled to
     * milliseconds, formatted as "dd MMM yyyy" in the default locale, and "" is returned when the
     * value is 0.
     */
    public String getExpirationDate() {
        if (expirationDate != 0) {
            long timeMiliseconds = Long.valueOf(expirationDate) * 1000;
            Date date = new Date(timeMiliseconds);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            return sdf.format(date);
        } else {
            return "";
        }
    }

}
