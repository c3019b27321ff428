/*
 * Gson-mapped membership that adds an id and a user profile to the fields inherited from
 * Receivable.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Membership extends Receivable implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("user")
    @Expose
    public UserProfile user;

}
