package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.maps.model.MapPoint;

/**
 * One row of the v_map_locations view: a location of a map, or an item (a session) held at it,
 * with the location's place (latitude and longitude on a geographic map, "x,y" coordinates on an
 * image map).
 */
public class VMapLocation implements Parcelable {

    private final ContentValues values;

    public VMapLocation(ContentValues values) {
        this.values = values != null ? values : new ContentValues();
    }

    public String getMapOid() {
        return values.getAsString("map_oid");
    }

    public String getEntityTableName() {
        return values.getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return values.getAsString("entity_record_oid");
    }

    public String getEntityName() {
        return values.getAsString("entity_name");
    }

    public String getLocationOid() {
        return values.getAsString("location_oid");
    }

    public String getLocationName() {
        return values.getAsString("location_name");
    }

    public Double getLatitude() {
        return values.getAsDouble("latitude");
    }

    public Double getLongitude() {
        return values.getAsDouble("longitude");
    }

    /** The pixel on an image map, or null when the row has no coordinates. */
    public MapPoint getPoint() {
        return MapPoint.parse(values.getAsString("coordinates"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VMapLocation && values.equals(((VMapLocation) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    public static final Parcelable.Creator<VMapLocation> CREATOR = new Parcelable.Creator<VMapLocation>() {
        @Override
        public VMapLocation createFromParcel(Parcel in) {
            return new VMapLocation((ContentValues) in.readParcelable(ContentValues.class.getClassLoader()));
        }

        @Override
        public VMapLocation[] newArray(int size) {
            return new VMapLocation[size];
        }
    };
}
