/*
 * Gson-mapped comment extending MediaCollection, holding author, group, counts, like and
 * permission flags and timestamps, plus helpers for a formatted creation date and a lazily built
 * LinkMetaData.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.helpers.TimeFormatUtils;

import java.io.Serializable;

public class Comment extends MediaCollection implements Serializable {
	@Expose @SerializedName("id")
	public String commentId;

	@Expose @SerializedName("likes_count")
	public int likesCount = 0;

	@Expose @SerializedName("allow_attachments")
	public boolean allowAttachments = true;

	@Expose @SerializedName("user_id")
	public String userId;

	@Expose @SerializedName("group_id")
	public String groupId;

    @Expose @SerializedName("text")
	public String text;

	@Expose @SerializedName("created_at")
	public long createdAt;

	@Expose @SerializedName("user")
	public UserProfile user;

	@Expose @SerializedName("group")
	public Group group;

	@Expose @SerializedName("comments_count")
	public int commentsCount;

	@Expose @SerializedName("i_like_it")
	public boolean liked;

	@Expose @SerializedName("location")
	public String location;

	@Expose @SerializedName("editable")
	public boolean editable;

	@Expose @SerializedName("can_interact")
	public boolean canInteract;

	@Expose @SerializedName("deleted_at")
	public long deletedAt;
    
    /**
     * Transient, so it is left out of Java serialization and, by default, out of Gson; after a
     * restore it is rebuilt on the first getReplies call.
     */
    private transient LinkMetaData cachedReplies;

	public String getCreatedDateText() {
		return TimeFormatUtils.formatDate(createdAt);
	}
    
	/**
	 * Returns null while text is null; otherwise it creates one empty LinkMetaData on the first
	 * call and returns that same instance afterwards.
	 */
	public LinkMetaData getReplies() {
		if (text==null) {
			return null;
		}
		
		if (cachedReplies==null) {
			cachedReplies = new LinkMetaData();
		}
		return cachedReplies;
	}
	
}
