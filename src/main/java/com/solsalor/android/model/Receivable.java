/*
 * Base for models that can receive an action, carrying the receiver's id and its kind; Comment2
 * extends it to inherit both fields.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Receivable implements Serializable {
    /**
     * Each kind maps to the lowercase JSON string shown, e.g. "print_profile" for PRINT_PROFILE.
     */
    public enum ReceiverType {

        @SerializedName("printable_item")
        PRINTABLE_ITEM,

        @SerializedName("user")
        USER,

        @SerializedName("material")
        MATERIAL,

        @SerializedName("publication")
        PUBLICATION,

        @SerializedName("print_profile")
        PRINT_PROFILE,

        @SerializedName("comment")
        COMMENT,

        @SerializedName("model_printer")
        MODEL_PRINTER,

        @SerializedName("history")
        HISTORY
    }

    @Expose
    @SerializedName("receiver_id")
    public String receiverId;

    @Expose
    @SerializedName("receiver_type")
    public ReceiverType receiverType;
}
