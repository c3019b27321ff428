/*
 * Gson-mapped purchasable plan or hour pack. Its price is stored in hundredths of the currency,
 * alongside a currency code. formatPrice builds the display text using a java.util.Currency lookup
 * and the activity's locale, and shows the free string when the price is zero. getIcon maps an
 * option index to a drawable.
 */
package com.solsalor.android.model;

import android.app.Activity;

import com.solsalor.android.R;

import java.io.Serializable;
import java.util.Locale;

public class PricingOption implements Serializable {


    @com.google.gson.annotations.SerializedName("id")
    @com.google.gson.annotations.Expose
    public String id;

    @com.google.gson.annotations.SerializedName("title")
    @com.google.gson.annotations.Expose
    public String title;

    @com.google.gson.annotations.SerializedName("hours")
    @com.google.gson.annotations.Expose
    public int hours;

    @com.google.gson.annotations.SerializedName("offer")
    @com.google.gson.annotations.Expose
    public int offer;

    @com.google.gson.annotations.SerializedName("price")
    @com.google.gson.annotations.Expose
    public int price;


    @com.google.gson.annotations.SerializedName("currency")
    @com.google.gson.annotations.Expose
    public String currency;


    public String formatPrice(Activity activity, boolean showCurrencySymbol) {

        // A zero price skips the currency lookup, so currency may be null for free options.
        if (price != 0) {
            //Attempts to fetch a currency for 3-letter ISO 4217 format,
            java.util.Currency localCurrency = java.util.Currency.getInstance(currency.toUpperCase());

            String currencyName;
            if (showCurrencySymbol) {
                currencyName = localCurrency.getSymbol();
            } else {

                // retrieve language and country info
                Locale currentLocale = activity.getResources().getConfiguration().locale;
                currencyName = localCurrency.getDisplayName(currentLocale);
            }

            // Divides by 100 and appends the currency name with no space, so price 499 with symbol
            // "€" gives "4.99€". The decimal separator follows the default locale.
            return String.format("%.2f%s", ((float) this.price / 100f), currencyName);
        } else {
            return activity.getString(R.string.free);
        }
    }


    /**
     * Index 0 gives the monthly shape, 1 the yearly shape and 2 the hour-pack shape. Any other
     * index returns 0, which is not a valid resource id.
     */
    public int getIcon(int option) {

        switch (option) {
            case 0:
                return R.drawable.shape_subscription_monthly;
            case 1:
                return R.drawable.shape_subscription_yearly;
            case 2:
                return R.drawable.shape_pack_hours_2;
        }

        return 0;
    }
}
