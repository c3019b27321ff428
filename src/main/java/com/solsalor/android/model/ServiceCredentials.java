/*
 * Gson-mapped list of URLs with one username and one credential value. Beyond holding them and
 * being Serializable, it has no behavior.
 */
package com.solsalor.android.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ServiceCredentials implements Serializable {

    @com.google.gson.annotations.SerializedName("urls")
    @com.google.gson.annotations.Expose
    public ArrayList<String> urls;
    @com.google.gson.annotations.SerializedName("username")
    @com.google.gson.annotations.Expose
    public String username;
    @com.google.gson.annotations.SerializedName("credential")
    @com.google.gson.annotations.Expose
    public String credential;

}
