package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A model whose columns are known by name and type, in column order.
 */
public interface IJSONSerializable {

    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();

    Set<String> propertyNames();
}
