/*
 * Gson-mapped record of an id, a name and a thumbnail URL, Serializable so it can be handed over
 * whole, which draws its own thumbnail through Glide.
 */
package com.solsalor.android.model;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Collection3 implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("thumbnail")
    @Expose
    public String thumbnail;

    public boolean enabled = true;

    public void loadThumbnail(Context ctx, ImageView view) {
        // Glide fetches the image off the calling thread and centre-crops it into the view.
        Glide.with(ctx).load(thumbnail).centerCrop().into(view);
    }

}
