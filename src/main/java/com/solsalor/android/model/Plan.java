/*
 * Gson model of a subscription plan, with helpers that build display labels. price is in minor
 * currency units and period is in months. getPeriodLabel, getIconRes and getPriceLabel pick text
 * or a drawable from those fields, and getExpirationDate formats a timestamp in seconds.
 */
package com.solsalor.android.model;

import android.app.Activity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class Plan implements Serializable {

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("title")
    public String title;

    @Expose
    @SerializedName("subtitle")
    public String subtitle;

    @Expose
    @SerializedName("currency")
    public String currency;

    @Expose
    @SerializedName("price")
    public int price;

    @Expose
    @SerializedName("period")
    public int period;

    @Expose
    @SerializedName("current")
    public boolean current;

    @Expose
    @SerializedName("free_trial")
    public boolean freeTrial;

    /**
     * Seconds since the epoch, stored as an int; 0 means none, and getExpirationDate then returns
     * "".
     */
    @Expose
    @SerializedName("expiration_date")
    public int expirationDate;

    @Expose
    @SerializedName("status")
    public Subscription.SubscriptionStatus status;

    @Expose
    @SerializedName("card_needed")
    public boolean cardNeeded;

    /**
     * Only periods 1 and 12 get a suffix, made of "/ " plus the month or year string; any other
     * period gives an empty string.
     */
    public String getPeriodLabel(Activity activity) {
        if (period == 1) {
            return String.format("/ %s", activity.getString(R.string.month));
        } else if (period == 12) {
            return String.format("/ %s", activity.getString(R.string.year));
        } else {
            return "";
        }
    }

    /**
     * Period 1 always uses the monthly shape. For other periods, cardNeeded picks the yearly shape
     * for 12 and the gray premium shape otherwise. Plans that don't need a card fall back to the
     * monthly shape.
     */
    public int getIconRes() {
        if (period == 1) {
            return R.drawable.shape_subscription_monthly;
        } else if (cardNeeded) {
            if (period == 12) {
                return R.drawable.shape_subscription_yearly;
            } else {
                return R.drawable.shape_premium_gray;
            }
        } else {
            return R.drawable.shape_subscription_monthly;
        }
    }

    public String getPriceLabel(Activity activity, boolean symbol) {
        if (price != 0) {
            // currency must be non-null and, once uppercased, a valid ISO 4217 code, or
            // Currency.getInstance throws.
            Currency priceCurrency = Currency.getInstance(currency.toUpperCase());
            Locale priceLocale = activity.getResources().getConfiguration().locale;
            // symbol chooses between the currency symbol and the currency name in the configured
            // locale.
            String currencyName = symbol ? priceCurrency.getSymbol() : priceCurrency.getDisplayName(priceLocale);
            // A price of 1999 prints "19.99" followed directly by the currency text, using the
            // decimal separator of the default locale.
            return String.format("%.2f%s", (float)price / 100f, currencyName);
        } else {
            // A zero price shows the free label instead of an amount.
            return activity.getString(R.string.free);
        }
    }

    public String getExpirationDate() {
        if (expirationDate != 0) {
            // Long.valueOf widens before the multiply, so converting seconds to milliseconds
            // cannot overflow an int.
            long timeMiliseconds = Long.valueOf(expirationDate) * 1000;
            Date date = new Date(timeMiliseconds);
            // The month abbreviation follows the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            return sdf.format(date);
        } else {
            return "";
        }
    }

}
