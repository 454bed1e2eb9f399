package com.pelnenix.bearing.client.maps.model;

/** A pixel of an image map at full size; two points at the same pixel are equal. */
public class MapPoint {

    public final int x;
    public final int y;

    public MapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Reads "x,y" as stored in a location's coordinates; null when it is not two numbers. */
    public static MapPoint parse(String coordinates) {
        if (coordinates == null) {
            return null;
        }
        String[] parts = coordinates.trim().split("\\s*,\\s*");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new MapPoint((int) Math.round(Double.parseDouble(parts[0])), (int) Math.round(Double.parseDouble(parts[1])));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapPoint && ((MapPoint) o).x == x && ((MapPoint) o).y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
