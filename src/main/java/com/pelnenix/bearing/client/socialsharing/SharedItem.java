/*
 * A plain mutable holder that a sharing screen fills in and SocialSharingHandler reads. build sets
 * only the record's table, oid and share type; every other field stays null until a setter runs.
 * The share type decides which of the holder's fields the handler uses.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * What the user shares: a note, photo, check-in or post about a record (entity table and oid),
 * with its text, the photo's file and thumbnail, the networks to post to, and the oid of the
 * stored item when it already exists (an edited note).
 */
public class SharedItem {

    private String entityTableName;
    private String entityOid;
    /**
     * The handler switches on this; when it is null, the handler logs and shares nothing.
     */
    private CompassItem.ShareType shareType;
    /**
     * Only photo shares read it, and the handler refuses a photo share when it is null.
     */
    private Uri imagePath;
    private Bitmap imageThumbnail;
    /**
     * When set, the handler looks the note up by this oid before falling back to the record's
     * note.
     */
    private String oid;
    private String message;
    /**
     * When null, the handler posts to the compass feed only.
     */
    private SocialNetworkSelection socialNetworkSelection;

    public static SharedItem build(String entityTableName, String entityOid, CompassItem.ShareType shareType) {
        SharedItem item = new SharedItem();
        item.setEntityTableName(entityTableName);
        item.setEntityOid(entityOid);
        item.setShareType(shareType);
        return item;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public Bitmap getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(Bitmap imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SocialNetworkSelection getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public void setSocialNetworkSelection(SocialNetworkSelection socialNetworkSelection) {
        this.socialNetworkSelection = socialNetworkSelection;
    }
}
