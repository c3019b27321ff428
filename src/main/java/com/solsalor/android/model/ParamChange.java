/*
 * One Gson-mapped parameter change: a key, whether it was changed, added or removed, and two
 * string values named value1 and value2.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ParamChange {

	public static enum ChangeType {
		@SerializedName("change") CHANGE, 
		@SerializedName("add") ADDED, 
		@SerializedName("remove") REMOVED
	}

	@Expose @SerializedName("key") public String key;
	@Expose @SerializedName("method") public ChangeType changeType;

	@Expose @SerializedName("value1") public String value1;
	@Expose @SerializedName("value2") public String value2;
}
