package com.pelnenix.bearing.client.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns parsed JSON into plain Java values: a JSONArray becomes a List, a JSONObject a Map
 * (keys in their JSON order), JSONObject.NULL becomes null; nested values are converted too and
 * any other value is returned as it is. The containers are made from the classes below.
 */
public class ObjectJSONSerializer {

    @SuppressWarnings("rawtypes")
    private static final Class<? extends List> LIST_CLASS = ArrayList.class;
    @SuppressWarnings("rawtypes")
    private static final Class<? extends Map> MAP_CLASS = LinkedHashMap.class;

    @SuppressWarnings("unchecked")
    public static Object deserializeJSONObject(Object value) throws InstantiationException, IllegalAccessException, JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = LIST_CLASS.newInstance();
            for (int i = 0; i < array.length(); i++) {
                list.add(deserializeJSONObject(array.get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = MAP_CLASS.newInstance();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, deserializeJSONObject(object.get(key)));
            }
            return map;
        }
        return value;
    }
}
