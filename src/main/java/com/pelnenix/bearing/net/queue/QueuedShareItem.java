/*
 * Represents one queued request: an HTTP method and URL, optionally tied to a stored SyncObject by
 * oid and table name, plus a timestamp. toJSON and fromJson turn an item into a JSONObject and
 * back, so a queue of items can be persisted and restored. getItem finds the referenced object
 * again by mapping the table name to a model class and looking it up by oid. The timestamp is set
 * on construction and, for restored items, replaced by the stored one.
 */
package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.me.util.JSONStringUtility;

public class QueuedShareItem {

	private static final String TAG = QueuedShareItem.class.getSimpleName();

	private String _url;
    private Method _method;
    /**
     * Creation time by default; it is written to JSON as a formatted string, and equals compares
     * it in that same form.
     */
    private Date _updatedAt;
    private String _oid;
    private String _tableName;

    public enum Method {
    	PUT,
    	POST,
    	GET,
    	DELETE
    }
    
    /**
     * Takes the current time as the timestamp; items built here have a null oid and table name.
     */
    public QueuedShareItem(Method method, String url) {
    	this._url = url;
    	this._method = method;
    	this._updatedAt = new Date();
    }

    /**
     * syncObject must not be null, since its oid and class are read at once.
     */
    public QueuedShareItem(Method method, String url, SyncObject syncObject) {
    	this(method, url);
    	this._oid = syncObject.getOid();
    	this._tableName = EntityMetadata.tableNameForClass(syncObject.getClass());
    }
    
    //Constructor for converting from json
    public QueuedShareItem(Method method, String url, String oid, String tableName) {
    	this(method, url);
    	this._oid = oid;
    	this._tableName = tableName;
    }
    
    public Date getUpdatedAt() {
    	return this._updatedAt;
    }
    
    public String getOid() {
    	return this._oid;
    }
    
    public String getTableName() {
    	return this._tableName;
    }
    
    public Method getMethod() {
    	return this._method;
    }
    
    public String getUrl() {
    	return this._url;
    }
    
    //Restores the stored date when converting from JSON
    private void setDate(Date date) {
    	this._updatedAt = date;
    }

    public SyncObject getItem(){
    	// Resolves the object in three steps: the table name becomes a model class name, that name
    	// is converted to the form ClassUtility expects, and the resulting Class is then queried
    	// by oid.
    	String modelClassName = EntityMetadata.modelClassNameForTableName(getTableName());
        String modelClassNameAsString = JSONStringUtility.stringToClassName(modelClassName);
        Class<? extends SyncObject> modelClass = ClassUtility.classWithRelativeString(modelClassNameAsString);

        // An unresolved class is logged without throwing and yields null, so callers must handle a
        // null item.
        if(modelClass == null) {
            ErrorTracker.logSilentException(QueuedShareItem.class, modelClassNameAsString, new RuntimeException("Failed to get metadata for class"));
            return null;
        }

        return SyncObject.findFirstByOid(modelClass, this.getOid());
    }
    
    public JSONObject toJSON() {
    	JSONObject toReturn = new JSONObject();
    	try {
    		toReturn.put("table_name", this._tableName);
			toReturn.put("oid", this._oid);
			toReturn.put("url", this._url);
			// The enum itself is stored; fromJson reads it back by name through Method.valueOf.
			toReturn.put("method", this._method);
			// This uses the same formatter as equals, so a restored item compares equal to its
			// source when the formatted forms match.
			toReturn.put("last_updated", DateUtility.formatDatetimeForRESTURL(this._updatedAt));
		} 
    	catch (JSONException e) {
    		// A failure is only logged, and the partly filled object is still returned.
    		CCLogger.error(TAG, "toJSON", String.format("Error parsing json. Error message = %s", e.getLocalizedMessage()), e);
		}
    	
    	return toReturn;
    }
    
    
    /**
     * Throws JSONException when url, last_updated or method is missing; a missing oid or table
     * name (not written when null) reads as null. An unknown method name makes valueOf throw
     * IllegalArgumentException.
     */
    public static QueuedShareItem fromJson(JSONObject in) throws JSONException {
        final String url = in.getString("url");
        final String oid = in.has("oid") ? in.getString("oid") : null;
        final String tableName = in.has("table_name") ? in.getString("table_name") : null;
        final Date date = DateUtility.stringToDate(in.getString("last_updated"));
        final Method method = Method.valueOf(in.getString("method"));

        final QueuedShareItem out = new QueuedShareItem(method, url, oid, tableName);
        // Needed because the constructor stamps the current time; without it every restored item
        // would look newly queued and would no longer equal its saved copy.
        out.setDate(date);
        return out;
    }

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("[tableName=").append(this._tableName);
    	builder.append(" oid=").append(this._oid);
    	builder.append(" method=").append(this._method);
    	builder.append(" url=").append(this._url).append("]");
    	return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        // For objects that are not a QueuedShareItem, this falls back to Object identity.
        boolean b = super.equals(o);
        if (o instanceof QueuedShareItem) {
            QueuedShareItem other = (QueuedShareItem) o;
            String otherUpdatedAt = DateUtility.formatDatetimeForRESTURL(other.getUpdatedAt());
            String updatedAt = DateUtility.formatDatetimeForRESTURL(this.getUpdatedAt());
            // Table name is not compared, and oid is compared null-safely, while method and URL
            // must be non-null. Timestamps are compared as formatted strings, so two dates that
            // differ only below the format's precision count as equal.
            b = this.getMethod().equals(other.getMethod())
                        && this.getUrl().equals(other.getUrl())
                            && updatedAt.equals(otherUpdatedAt)
                                && (this.getOid() == null ? other.getOid() == null : this.getOid().equals(other.getOid()));
        }
        return b;
    }
}
