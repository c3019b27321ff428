/*
 * Gson model holding one storage usage figure, read as an int from the "usage" key.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StorageUsage {

    @Expose
    @SerializedName("usage")
    public int usage;
}
