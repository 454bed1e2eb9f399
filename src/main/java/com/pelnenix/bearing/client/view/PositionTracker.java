package com.pelnenix.bearing.client.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the rows of a sectioned list to what they show: a header row holds its section index, a
 * data row the position of its item in the underlying data. Rows are added in display order.
 */
public class PositionTracker {

    private final List<Integer> values = new ArrayList<Integer>();
    private final List<Boolean> headers = new ArrayList<Boolean>();
    private int dataCount;
    private final Object mutex = new Object();

    public void addHeader(int sectionIndex) {
        synchronized (mutex) {
            values.add(sectionIndex);
            headers.add(Boolean.TRUE);
        }
    }

    public void addData(int dataPosition) {
        synchronized (mutex) {
            values.add(dataPosition);
            headers.add(Boolean.FALSE);
            dataCount++;
        }
    }

    /** Section index of a header row, data position of a data row. */
    public int get(int row) {
        synchronized (mutex) {
            return values.get(row);
        }
    }

    public boolean isHeader(int row) {
        synchronized (mutex) {
            return row >= 0 && row < headers.size() && headers.get(row);
        }
    }

    public boolean isData(int row) {
        synchronized (mutex) {
            return row >= 0 && row < headers.size() && !headers.get(row);
        }
    }

    /** Rows here are headers or data; none holds an object of its own. */
    public boolean isObject(int row) {
        return false;
    }

    public Object getObjectAt(int row) {
        return null;
    }

    /** The section index when the row is a header, else -1. */
    public int getHeaderPositionAt(int row) {
        synchronized (mutex) {
            return isHeader(row) ? values.get(row) : -1;
        }
    }

    public int getDataCount() {
        synchronized (mutex) {
            return dataCount;
        }
    }

    public int size() {
        synchronized (mutex) {
            return values.size();
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void clear() {
        synchronized (mutex) {
            values.clear();
            headers.clear();
            dataCount = 0;
        }
    }

    public Object getMutex() {
        return mutex;
    }

    int[] toArray() {
        synchronized (mutex) {
            int[] out = new int[values.size() * 2];
            for (int i = 0; i < values.size(); i++) {
                out[2 * i] = values.get(i);
                out[2 * i + 1] = headers.get(i) ? 1 : 0;
            }
            return out;
        }
    }

    void fromArray(int[] in) {
        clear();
        for (int i = 0; i + 1 < in.length; i += 2) {
            if (in[i + 1] == 1) addHeader(in[i]);
            else addData(in[i]);
        }
    }
}
