/*
 * Wraps a JSONObject that may be null so lookups do not fail on it. optString returns null for a
 * missing or JSON-null value, optJSONObject always returns a new wrapper so calls can be chained,
 * and has and getBoolean return false when nothing is wrapped.
 */
package com.pelnenix.bearing.client.util;

import org.json.JSONException;
import org.json.JSONObject;

public class NullableJSONObject extends JSONObject
{
	
	private JSONObject object;
	
	public NullableJSONObject(JSONObject object)
	{
		this.object = object;
	}
	
	@Override
	public String optString(String name)
	{
		// isNull is true both for an absent key and for a JSON null, so each returns null instead
		// of an empty string.
		if (object == null || object.isNull(name)) return null;
		
		return this.object.optString(name);
	}
	
	@Override
	public NullableJSONObject optJSONObject( String name )
	{
		return new NullableJSONObject(this.object == null ? null : this.object.optJSONObject(name));
	}
	
	@Override
	public boolean has(String name)
	{
		if ( this.object == null )
			return false;
		return this.object.has(name);
	}

	@Override
	public boolean getBoolean( String name ) throws JSONException
	{
		if ( this.object == null )
			return false;
		// With a wrapped object, a missing or non-boolean value still throws JSONException.
		return this.object.getBoolean(name);
	}
	
	@Override
	public String toString()
	{
		if ( this.object == null )
			return super.toString();
		return this.object.toString();
	}
}
