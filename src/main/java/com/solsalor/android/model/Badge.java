/*
 * Gson-mapped badge with an id, title, description and level; the level enum turns itself into a
 * localized label through an Activity's string resources and into a display color.
 */
package com.solsalor.android.model;

import android.app.Activity;
import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;

import java.io.Serializable;

public class Badge implements Serializable {
	
	public static enum BadgeLevel {
		@SerializedName("bronze") BRONZE, 
		@SerializedName("silver") SILVER, 
		@SerializedName("gold") GOLD,
		@SerializedName("special") SPECIAL;
		
			/**
			 * Each level maps to its own string resource; the empty-string default is reached only
			 * by a constant that has no case.
			 */
			public String getLabel(Activity activity) {
				switch(this) {
				case GOLD:
					return activity.getString(R.string.gold_badge);
				case SILVER:
					return activity.getString(R.string.silver_badge);
				case BRONZE:
					return activity.getString(R.string.bronze_badge);
				case SPECIAL:
					return activity.getString(R.string.special_badge);
				default:
					return "";
				}
			}

			/**
			 * Returns a color int parsed from a fixed hex string for each level, or 0 for a level
			 * without a case.
			 */
			public int getColor() {
				switch(this) {
				case GOLD:
					return Color.parseColor("#e8b923");
				case SILVER:
					return Color.parseColor("#c0c0c0");
				case BRONZE:
					return Color.parseColor("#8e5823");
				case SPECIAL:
					return Color.parseColor("#f50057");
				default:
					return 0;
				}
			}

	}
	
	@Expose @SerializedName("id")
	public String badgeId;
	
	@Expose @SerializedName("title")
	public String title;
	
	@Expose @SerializedName("description")
	public String description;
	
	@Expose @SerializedName("level")
	public BadgeLevel level;

}
