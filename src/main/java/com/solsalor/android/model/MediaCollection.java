/*
 * Holds the media and attachment lists of one item and keeps each list free of duplicates. Media
 * match on localPath or on server id, so an item added from disk and one returned by the server
 * only collide if they share one of those keys. Upload bookkeeping runs on localPath and the
 * uploaded flag: getPendingMedia lists local items not yet uploaded, markUploaded sets the flag by
 * path, and getUploadedCount counts local items already flagged. Attachments match on id plus
 * type, and setAttachment keeps at most one attachment per type.
 */
package com.solsalor.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a media collection with its attachments
 */
public class MediaCollection implements Serializable {

    @com.google.gson.annotations.SerializedName("media")
    @com.google.gson.annotations.Expose
    public ArrayList<Media> media;


    // Nullable too
    @com.google.gson.annotations.SerializedName("attachments")
    @com.google.gson.annotations.Expose
    public ArrayList<Attachment> attachments;

    public boolean containsMedia(Media newMedia) {
        // A null or empty list can contain nothing, so the method reports no match.
        if (this.media == null || this.media.size() == 0)
            return false;

        for (Media d : this.media) {

            // Each key is compared only when both sides have it. Two items with null id and null
            // localPath therefore never match, and such items can be added more than once.
            if (d.localPath != null && newMedia.localPath != null) {

                if (d.localPath.equals(newMedia.localPath))
                    return true;
            }

            if (d.id != null && newMedia.id != null) {
                if (d.id.equals(newMedia.id))
                    return true;
            }
        }


        return false;
    }

    /**
     * Creates the list lazily, so the first add on a deserialized collection that had no media
     * still works.
     */
    public void addMedia(Media newMedia) {
        if (this.media == null)
            this.media = new ArrayList<Media>();

        if (!containsMedia(newMedia)) {
            this.media.add(newMedia);
        }
    }
    /**
     * Builds a new list instead of removing in place, so nothing is removed during the iteration,
     * and then swaps the field. An item is dropped if it matches either the id or the localPath.
     * Passing null for one argument matches on the other only, because equals(null) is false. A
     * null media list is left null.
     */
    public void removeMedia(String id, String localPath) {
        ArrayList<Media> updated = new ArrayList<>();
        if (this.media != null) {

            for (Media d : this.media) {
                boolean eliminate = false;


                if (d.id != null && d.id.equals(id)) {
                    eliminate = true;
                }

                if (d.localPath != null && d.localPath.equals(localPath)) {
                    eliminate = true;
                }

                if (!eliminate) {
                    updated.add(d);
                }
            }

            this.media = updated;
        }
    }
    /**
     * Only items created from a local path can be pending. Server items have a null localPath and
     * never appear. The result is a new list and is never null.
     */
    public ArrayList<Media> getPendingMedia() {
        ArrayList<Media> pending = new ArrayList<>();
        if (this.media != null && this.media.size() > 0) {
            for (Media i : this.media) {
                if (i.localPath != null && !i.uploaded) {
                    pending.add(i);
                }
            }
        }

        return pending;
    }

    /**
     * Counts the same population as getPendingMedia, so pending plus uploaded equals the number of
     * items with a localPath. For example, 3 local items with one marked gives pending 2 and
     * uploaded 1.
     */
    public int getUploadedCount() {
        int uploaded = 0;
        if (this.media != null && this.media.size() > 0) {
            for (Media i : this.media) {
                if (i.localPath != null && i.uploaded) {
                    uploaded++;
                }
            }
        }

        return uploaded;
    }

    public int getPendingCount() {
        return getPendingMedia().size();
    }

    public boolean hasPendingMedia() {
        return this.getPendingCount() > 0;
    }


    /**
     * Precondition: media must be non-null, since the loop reads its size directly. Every item
     * with the matching path is marked, not only the first.
     */
    public void markUploaded(String path) {
        for (int i = 0; i < this.media.size(); i++) {
            if (this.media.get(i).localPath != null) {
                if (this.media.get(i).localPath.equals(path))
                    this.media.get(i).uploaded = true;
            }
        }
    }

    /**
     * Enum values are compared by identity. The first attachment of that type is returned, or null
     * if none exists or the list is null.
     */
    public Attachment findAttachment(Attachment.AttachmentType type) {
        if (this.attachments != null && this.attachments.size() > 0) {
            for (Attachment a : this.attachments) {
                if (a.attachmentType == type) {
                    return a;
                }
            }
        }

        return null;
    }

    public void removeAttachment(Attachment.AttachmentType type) {
        Attachment attachment = this.findAttachment(type);
        if (attachment != null) {
            // The object came from this same list, so remove(Object) finds it and drops that
            // single entry.
            this.attachments.remove(attachment);
        }
    }

    /**
     * Replaces the attachment of the same type, so each type is held once.
     */
    public void setAttachment(Attachment a) {
        // Removing first means the new attachment is always added, even when it has the same id
        // and type as the old one. containsAttachment no longer sees a match once the old one is
        // gone.
        removeAttachment(a.attachmentType);
        addAttachment(a);
    }

    public void addAttachment(Attachment a) {
        if (this.attachments == null)
            this.attachments = new ArrayList<>();
        if (!containsAttachment(a))
            this.attachments.add(a);
    }

    /**
     * Two attachments are duplicates only when both ids are non-null and equal and the types
     * match. Attachments with null ids are never treated as duplicates.
     */
    private boolean containsAttachment(Attachment a) {
        if (this.attachments == null || this.attachments.size() == 0)
            return false;
        for (final Attachment oAtt : this.attachments) {
            if (oAtt.attachmentId != null && a.attachmentId != null) {
                if (oAtt.attachmentId.equals(a.attachmentId) && oAtt.attachmentType == a.attachmentType) {
                    return true;
                }
            }
        }
        return false;
    }
}
