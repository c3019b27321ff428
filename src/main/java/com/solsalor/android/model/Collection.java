/*
 * Gson-mapped collection record with a color kept as a hex string, able to load its own image into
 * a view through Glide.
 */
package com.solsalor.android.model;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Collection implements Serializable {

	@Expose @SerializedName("id")
	public String collectionId;
	
	@Expose @SerializedName("title")
	public String title;
	
	@Expose @SerializedName("image_url")
	public String imageUrl;

	@Expose @SerializedName("description")
	public String description;

	@Expose @SerializedName("color_hex")
	public String colorHex;

	/**
	 * Center-crops the image at imageUrl into the given view; Glide.with(context) ties the request
	 * to that context's lifecycle.
	 */
	public void loadImage(Context context, ImageView imageView) {
		((RequestBuilder) Glide.with(context).load(imageUrl).centerCrop()).into(imageView);
	}


}
