/*
 * Holds remote app settings that Gson fills from JSON keys: legal and social links, a minimum
 * Android version, login, trial and premium switches, per-tier storage and print-time limits,
 * feature toggles and a plugin version. Every field carries @Expose, so a Gson that skips
 * unexposed fields still reads all of them. formatMaxStorage turns one of the two byte limits into
 * a label in whole units.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppConfig {

    @Expose
    @SerializedName("policies")
    public String policiesUrl;

    @Expose
    @SerializedName("terms")
    public String termsUrl;

    @Expose
    @SerializedName("twitter_solsalor")
    public String twitterUrl;

    @Expose
    @SerializedName("facebook_solsalor")
    public String facebookUrl;

    @Expose
    @SerializedName("instagram_solsalor")
    public String instagramUrl;

    @Expose
    @SerializedName("youtube_solsalor")
    public String youtubeUrl;

    @Expose
    @SerializedName("android_min_version")
    public int androidMinVersion;

    @Expose
    @SerializedName("login_required")
    public boolean loginRequired;

    @Expose
    @SerializedName("trial_days")
    public  int trialDays;

    @Expose
    @SerializedName("premium_enabled")
    public boolean premiumEnabled;

    /**
     * Storage limits are in bytes: formatMaxStorage divides the premium one by 1024³ and the
     * standard one by 1024².
     */
    @Expose
    @SerializedName("max_storage_premium")
    public long maxStoragePremium;

    @Expose
    @SerializedName("max_storage_standard")
    public long maxStorageStandard;

    @Expose
    @SerializedName("max_print_time_premium")
    public int maxPrintTimePremium;

    @Expose
    @SerializedName("max_print_time_standard")
    public int maxPrintTimeStandard;

    @Expose
    @SerializedName("thingiverse_download_enabled")
    public boolean thingiverseDownloadEnabled;

    @Expose
    @SerializedName("thingiverse_import_enabled")
    public boolean thingiverseImportEnabled;

    @Expose
    @SerializedName("compression_enabled")
    public boolean compressionEnabled;

    @Expose
    @SerializedName("rate_app_enabled")
    public boolean rateAppEnabled;

    @Expose
    @SerializedName("last_plugin_version")
    public int lastPluginVersion;

    /**
     * The division is done on longs, so any fraction is dropped before rounding. For example,
     * maxStoragePremium 5368709120 gives 5, then 50, which is rounded and divided back to 5.0, and
     * "%.0f" prints "5 GB".
     */
    public String formatMaxStorage(boolean isPremium) {

        if (isPremium) {
            return String.format("%.0f GB", (float)Math.round(maxStoragePremium / (1024 * 1024 * 1024) * 10) / 10);
        } else {
            // Standard tier in MB: 524288000 bytes gives 500, printed as "500 MB".
            return String.format("%.0f MB", (float)Math.round(maxStorageStandard / (1024 * 1024) * 10) / 10);
        }

    }

}
