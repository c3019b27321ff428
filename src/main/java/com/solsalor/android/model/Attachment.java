/*
 * Plain data holder filled by Gson from the JSON keys named in each @SerializedName, and
 * Serializable for Java object streams.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Attachment implements Serializable {
	
	public static enum AttachmentType {
		@SerializedName("printable_item") PRINTABLE_ITEM, 
		@SerializedName("material") MATERIAL,
		@SerializedName("profile_print") PROFILE_PRINT, 
		@SerializedName("model_printer") MODEL_PRINTER 
	}

	/**
	 * The kind comes from four fixed JSON strings; under Gson's default enum handling an unknown
	 * string leaves this field null.
	 */
	@Expose @SerializedName("attachment_type") public AttachmentType attachmentType;
	@Expose @SerializedName("attachment_id") public String attachmentId;
	@Expose @SerializedName("attachment_title") public String attachmentTitle;
	
	@Expose @SerializedName("id") public String entryId;

	@Expose @SerializedName("created_at") public long createdAt;

}
