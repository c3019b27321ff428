/*
 * Gson-mapped printable item extending MediaCollection, with category and license enums that map
 * to localized labels, metadata, print settings and a list of Upload objects for STL files. addStl
 * and containsStl keep that list free of uploads that share a non-null id. getAllFiles merges the
 * inherited media list with the first media of each upload, and getFirstFile takes the head of
 * that merge. removeMedia calls the parent's removal and then drops uploads whose first media
 * matches.
 */
package com.solsalor.android.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Thing extends MediaCollection implements Serializable {

	public static enum Category {
		@SerializedName("art") ART,
		@SerializedName("calibration") CALIBRATION,
		@SerializedName("education") EDUCATION, 
		@SerializedName("engines") ENGINES,
		@SerializedName("fashion") FASHION, 
		@SerializedName("gadgets") GADGETS,
		@SerializedName("games") GAMES,
		@SerializedName("hobby") HOBBY,
		@SerializedName("home") HOME,
		@SerializedName("manga_anime") MANGA_ANIME, 
		@SerializedName("moviess") MOVIES,
		@SerializedName("printer_accessories") PRINTER_ACCESSORIES,
		@SerializedName("tools") TOOLS,
		@SerializedName("toys") TOYS;

		/**
		 * Each category maps to its own string resource; the empty default is reached only by a
		 * constant without a case.
		 */
		public String getLabel(Context context) {
			switch(this) {
			case ART:
				return context.getString(R.string.art);
			case CALIBRATION:
				return context.getString(R.string.calibration);
			case EDUCATION:
				return context.getString(R.string.education);
			case ENGINES:
				return context.getString(R.string.engines);
			case FASHION:
				return context.getString(R.string.fashion);
			case GADGETS:
				return context.getString(R.string.gadgets);
			case GAMES:
				return context.getString(R.string.games);
			case HOBBY:
				return context.getString(R.string.hobby);
			case HOME:
				return context.getString(R.string.hogar);
			case MANGA_ANIME:
				return context.getString(R.string.manga_anime);
			case MOVIES:
				return context.getString(R.string.movies);
			case PRINTER_ACCESSORIES:
				return context.getString(R.string.printer_accesories);
			case TOOLS:
				return context.getString(R.string.tools);
			case TOYS:
				return context.getString(R.string.toys);
			default:
				return "";
			}
		}
	}
	
	public static enum License {
		@SerializedName("cc_attribution") CREATIVE_COMMONS_ATTRIBUTION, 
		@SerializedName("cc_attribution_share_alike") CREATIVE_COMMONS_ATTRIBUTION_SHARE_ALIKE,
		@SerializedName("cc_attribution_no_derivatives") CREATIVE_COMMONS_ATTRIBUTION_NO_DERIVATIVES, 
		@SerializedName("cc_attribution_non_commercial") CREATIVE_COMMONS_ATTRIBUTION_NON_COMMERCIAL,
		@SerializedName("cc_attribution_non_commercial_share_alike") CREATIVE_COMMONS_ATTRIBUTION_NON_COMMERCIAL_SHARE_ALIKE, 
		@SerializedName("cc_attribution_non_commercial_no_derivatives") CREATIVE_COMMONS_ATTRIBUTION_NON_COMMERCIAL_NO_DERIVATIVES,
		@SerializedName("cc_public_domain_dedication") CREATIVE_COMMONS_PUBLIC_DOMAIN_DEDICATION,
		@SerializedName("gnu_gpl") GNU_GPL,
		@SerializedName("gnu_lgpl") GNU_LGPL, 
		@SerializedName("bsd_license") BSD_LICENSE;
		
		/**
		 * Licenses map in order to the resources cc1 through cc10; the empty default is reached
		 * only by a constant without a case.
		 */
		public String getLabel(Context context) {
			switch(this) {
			case CREATIVE_COMMONS_ATTRIBUTION:
				return context.getString(R.string.cc1);
			case CREATIVE_COMMONS_ATTRIBUTION_SHARE_ALIKE:
				return context.getString(R.string.cc2);
			case CREATIVE_COMMONS_ATTRIBUTION_NO_DERIVATIVES:
				return context.getString(R.string.cc3);
			case CREATIVE_COMMONS_ATTRIBUTION_NON_COMMERCIAL:
				return context.getString(R.string.cc4);
			case CREATIVE_COMMONS_ATTRIBUTION_NON_COMMERCIAL_SHARE_ALIKE:
				return context.getString(R.string.cc5);
			case CREATIVE_COMMONS_ATTRIBUTION_NON_COMMERCIAL_NO_DERIVATIVES:
				return context.getString(R.string.cc6);
			case CREATIVE_COMMONS_PUBLIC_DOMAIN_DEDICATION:
				return context.getString(R.string.cc7);
			case GNU_GPL:
				return context.getString(R.string.cc8);
			case GNU_LGPL:
				return context.getString(R.string.cc9);
			case BSD_LICENSE:
				return context.getString(R.string.cc10);
			default:
				return "";
			}
		}
	}

	/**
	 * Creates the list on first use, then appends unless containsStl finds an upload with the same
	 * id. An upload whose id is null never counts as a duplicate, so adding the same null-id
	 * upload twice stores it twice.
	 */
	public void addStl(Upload stl) {
		if (stls==null) {
			stls = new ArrayList<Upload>();
		}
		if (!containsStl(stl)) {
			stls.add(stl);
		}
	}

	/**
	 * Scans the list and compares ids with equals; an entry matches only if both ids are non-null.
	 * With a null or empty list it returns false without reading stl; otherwise stl must be
	 * non-null.
	 */
	public boolean containsStl(Upload stl) {
		if (this.stls==null || this.stls.size()==0) {
			return false;
		}
		
		for (Upload myStl : this.stls) {
			if (myStl.id!=null && stl.id!=null && myStl.id.equals(stl.id)) {
				return true;
			}			
		}
		return false;
	}

	@Expose @SerializedName("id")
	public String thingId;

	@Expose @SerializedName("title")
	public String title;

	@Expose @SerializedName("description")
	public String description;

	@Expose @SerializedName("created_at")
	public long createdAt;

	@Expose @SerializedName("privacy")
	public ModelVisibility privacy;

	@Expose @SerializedName("user")
	public UserProfile owner;

	@Expose @SerializedName("tags")
	public ArrayList<Summary> tags;
	
	@Expose @SerializedName("i_like_it")
	public boolean liked = false;

	@Expose @SerializedName("likes_count")
	public int likesCount = 0;
	
	@Expose @SerializedName("license")
	public License license;

	@Expose @SerializedName("infill")
	public int infill;

	@Expose @SerializedName("resolution")
	public int resolution;

	@Expose @SerializedName("raft")
	public boolean raft = false;

	@Expose @SerializedName("support")
	public boolean support = false;

	@Expose @SerializedName("editable")
	public boolean editable;

	@Expose @SerializedName("comments_count")
	public int commentsCount;

	@Expose @SerializedName("share_link")
	public String shareLink;
	
	@Expose @SerializedName("category")
	public Category category;
	
	@Expose @SerializedName("model_printer_id")
	public String modelPrinterId;
	
	@Expose @SerializedName("model_printer")
	public Publication2 modelPrinter;
	
	/**
	 * Stays null until addStl or Gson fills it; the methods here check for null before use.
	 */
	@Expose @SerializedName("stls")
	public ArrayList<Upload> stls;

	/**
	 * Always returns a new list: the inherited media in order, then one entry per upload from
	 * getFirstMedia. For example, 2 media and 3 uploads give 5 entries, with media at indexes 0
	 * and 1 and uploads at 2 to 4.
	 */
	public ArrayList<Media> getAllFiles() {
		ArrayList<Media> allStls = new ArrayList<Media>();
		if (this.media!=null && this.media.size()>0) {
			allStls.addAll(media);
		}
		if (this.stls!=null && this.stls.size()>0) {
			for (Upload upload : this.stls) {
				allStls.add(upload.getFirstMedia());
			}
		}
		return allStls;
	}
	
	/**
	 * Returns the first element of getAllFiles, so inherited media come before uploads; returns
	 * null when both are empty.
	 */
	public Media getFirstFile() {
		final ArrayList<Media> allMedia = getAllFiles();
		if (allMedia!=null && allMedia.size()>0) {
			return allMedia.get(0);
		}
		return null;
	}
	

	@Override
	public void removeMedia(String mId, String mediaLocalPath) {
		super.removeMedia(mId, mediaLocalPath);
		
		final ArrayList<Upload> newStls = new ArrayList<Upload>();
		if (this.stls!=null) {
			for (Upload upload : this.stls) {
				final boolean idEquals = (upload.getFirstMedia().id!=null && upload.getFirstMedia().id.equals(mId));
				final boolean localPathEquals = (upload.getFirstMedia().localPath!=null && upload.getFirstMedia().localPath.equals(mediaLocalPath));

				if (!idEquals && !localPathEquals) {
					newStls.add(upload);
				}
			}

			this.stls = newStls;
		}
	}
}
