package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model whose JSON in the user aggregate names some columns differently, or needs values worked
 * out after its columns are read (see AggregateDeserializer).
 */
public interface AggregateMappable {

    /**
     * Pairs {json name, column name} for the object named objectName (the aggregate's singular
     * wrapper key).
     */
    String[][] getMappingFrom(String objectName);

    /**
     * Called after the JSON values are put into the object's columns.
     */
    void appendExtraDeserializedValues(JSONObject inJson, String objectName);
}
