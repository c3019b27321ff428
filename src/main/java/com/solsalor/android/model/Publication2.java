/*
 * Gson-mapped publication that extends Printer with its own id and title, a brand reference, like
 * and comment counters, media and makes lists, and a share link. The brand arrives both as brandId
 * and as an embedded Collection object, and the JSON key i_like_it fills the liked flag. Nothing
 * here is computed; the class only carries the decoded values.
 */
package com.solsalor.android.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Publication2 extends Printer implements Serializable {


    @com.google.gson.annotations.SerializedName("id")
    @com.google.gson.annotations.Expose
    public String id;
    @com.google.gson.annotations.SerializedName("title")
    @com.google.gson.annotations.Expose
    public String title;

    @com.google.gson.annotations.SerializedName("brand_id")
    @com.google.gson.annotations.Expose
    public String brandId;

    @com.google.gson.annotations.SerializedName("brand")
    @com.google.gson.annotations.Expose
    public Collection brand;


    @com.google.gson.annotations.SerializedName("likes_count")
    @com.google.gson.annotations.Expose
    public int likesCount;


    @com.google.gson.annotations.SerializedName("comments_count")
    @com.google.gson.annotations.Expose
    public int commentsCount;


    @com.google.gson.annotations.SerializedName("i_like_it")
    @com.google.gson.annotations.Expose
    public boolean liked;


    @com.google.gson.annotations.SerializedName("media")
    @com.google.gson.annotations.Expose
    public ArrayList<Media> media;

    @com.google.gson.annotations.SerializedName("makes")
    @com.google.gson.annotations.Expose
    public ArrayList<Media> makes;


    @com.google.gson.annotations.SerializedName("share_link")
    @com.google.gson.annotations.Expose
    public String shareLink;

}
