/*
 * Gson model of the three UTM campaign parameters (source, campaign and medium) under their utm_
 * JSON keys.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UtmParams implements Serializable {

    @Expose
    @SerializedName("utm_source")
    public String utmSource;

    @Expose
    @SerializedName("utm_campaign")
    public String utmCampaign;

    @Expose
    @SerializedName("utm_medium")
    public String utmMedium;

}
