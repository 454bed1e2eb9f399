/*
 * Holds a feed item's target as an object type and an oid, and looks up its display name once, at
 * construction, from the local database. The name travels with the object through a Parcel, so a
 * rebuilt copy does no lookup.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * The record a feed item points at (its target's object type and oid), with the record's name as
 * the event database holds it; the name is null when the record is not on the device.
 */
public class ParsedEntity implements Parcelable {

    private final String objectType;
    private final String oid;
    private final String name;

    public ParsedEntity(String objectType, String oid) {
        this.objectType = objectType;
        this.oid = oid;
        // Resolved here once; because the field is final, a later change to the record is not
        // reflected.
        this.name = lookUpName(objectType, oid);
    }

    private ParsedEntity(Parcel in) {
        objectType = in.readString();
        oid = in.readString();
        name = in.readString();
    }

    private static String lookUpName(String objectType, String oid) {
        // A missing type or oid gives a null name without any lookup.
        if (objectType == null || oid == null) {
            return null;
        }
        // The type is capitalized into a class name first, so person becomes Person, before it is
        // mapped to a table name.
        String tableName = EntityMetadata.tableNameForClassName(StringUtils.capitalize(objectType));
        return SocialSharingHandler.getSharedItemName(tableName, oid);
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order that the private constructor reads: type, oid, name.
        dest.writeString(objectType);
        dest.writeString(oid);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<ParsedEntity> CREATOR = new Parcelable.Creator<ParsedEntity>() {
        @Override
        public ParsedEntity createFromParcel(Parcel in) {
            return new ParsedEntity(in);
        }

        @Override
        public ParsedEntity[] newArray(int size) {
            return new ParsedEntity[size];
        }
    };
}
