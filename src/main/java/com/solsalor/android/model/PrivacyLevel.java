/*
 * Two-value privacy setting that Gson reads from "private" or "public".
 */
package com.solsalor.android.model;

public enum PrivacyLevel {
    @com.google.gson.annotations.SerializedName("private")
    PRIVATE,
    @com.google.gson.annotations.SerializedName("public")
    PUBLIC
}
