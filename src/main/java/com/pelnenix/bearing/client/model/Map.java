package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * A map of the event: a geographic map (GEO) or a floor plan image (IMAGE) shown as tiles made
 * from the image in the event bundle. An image map's size and tile size are map settings.
 */
@DatabaseTable(tableName = "maps")
public class Map extends SyncObject implements Parcelable {

    public enum MapType {
        GEO,
        IMAGE
    }

    public Map() {
        super();
    }

    private Map(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("map_type", String.class);
        toReturn.put("asset_path", String.class);
        toReturn.put("sequence_number", Integer.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getName() {
        return getAsString("name");
    }

    /** IMAGE for "image" maps, GEO otherwise. */
    public MapType getType() {
        String type = getAsString("map_type");
        return type != null && MapType.IMAGE.name().equals(type.toUpperCase(Locale.US)) ? MapType.IMAGE : MapType.GEO;
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    /**
     * The folder, relative to the event bundle, that holds this map's tiles (one folder per
     * zoom level beneath it); tiles made for a sender have a folder of their own.
     */
    public String getFullTileBaseDir(String senderOid) {
        return senderOid == null ? "map_tiles/" + getOid() : "map_tiles/" + getOid() + "/" + senderOid;
    }

    public int widthSetting() {
        return intSetting("width");
    }

    public int heightSetting() {
        return intSetting("height");
    }

    public int tileSizeSetting() {
        return intSetting("tile_size");
    }

    /** The map setting as a number, 0 when missing or not a number. */
    private int intSetting(String name) {
        MapSetting setting = SyncObject.findFirstByCriteria(MapSetting.class, "map_oid = ? AND name = ?", new String[]{String.valueOf(getOid()), name});
        try {
            return setting == null || setting.getValue() == null ? 0 : (int) Double.parseDouble(setting.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }
    };
}
