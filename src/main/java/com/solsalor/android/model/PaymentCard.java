/*
 * Gson model of a stored card's last four digits and its expiry month and year; the digits are
 * kept as a String, so leading zeros are preserved.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentCard implements Serializable {

    @Expose
    @SerializedName("last4")
    public String lastFourDigits;

    @Expose
    @SerializedName("exp_year")
    public int expYear;

    @Expose
    @SerializedName("exp_month")
    public int expMonth;

}
