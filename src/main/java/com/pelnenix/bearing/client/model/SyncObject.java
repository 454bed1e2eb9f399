/*
 * Keeps one database row of a model as an Android ContentValues map, with typed getters and
 * setters that read and write that map and store dates as strings formatted through
 * SyncDateHelper. The static query helpers resolve the table through EntityMetadata and the
 * context type through the DBContext annotation, which is cached per class in a shared static map.
 * For EVENT-context classes they first require a selected event. They then run the query through
 * the StorageManager's DatabaseQueryHelper and build one subclass instance per row using its
 * no-arg constructor followed by initialize. Saving stamps timestamps, reconciles pk and oid
 * against stored rows, makes up an oid when none is set, then updates by oid and inserts only when
 * no row changed. Relationship lookups, asset lookups, parceling and oid-based equality all work
 * from the same map.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.testing.CalabashHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.json.JSONArray;
import org.json.JSONException;

// abstract base class for a content value dictionary
// constructors initialize with default values, or from a parcel
@DBContext(DBContextType.EVENT)
public abstract class SyncObject implements IJSONSerializable {
	
	/**
	 * Log tag passed to every CCLogger call in this class.
	 */
	private static final String TAG = SyncObject.class.getSimpleName();
	
	protected static final boolean DEBUG = DebugConstants.DEBUG_SYNC_OBJECT;
	
	/**
	 * Filled lazily by getDBContextTypeForClass, one entry per model class on its first lookup,
	 * and shared by all subclasses.
	 */
	protected static HashMap<Class<? extends IJSONSerializable>, DBContextType> _dbContextTypesAndClasses = new LinkedHashMap<Class<? extends IJSONSerializable>, DBContextType>();
	
	/**
	 * Handed out through getDateHelper; the date getters and setters here call SyncDateHelper's
	 * static methods instead.
	 */
	private static final SyncDateHelper _dateHelper = new SyncDateHelper();
	
	/**
	 * The row itself: every getter and setter works on this map, and insert and update pass it
	 * whole, so its keys are exactly the columns written.
	 */
	private ContentValues _contentValues;

	/**
	 * Compared in equals and hashCode; this class never assigns it, and getDBContextType derives
	 * the type from the annotation instead.
	 */
	protected DBContextType _dbContextType;

	private static StorageManager storageManager;

	/**
	 * Caches the StorageManager singleton for the count, max-date, save and delete paths; the two
	 * find methods call StorageManager.getInstance directly.
	 */
	static StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = StorageManager.getInstance();
        }
        return storageManager;
    }

    // default constructor
	public SyncObject() {
		initialize(new ContentValues());
		// A new object is marked "C", which saveWithUpdatedAt reads as a locally changed row whose
		// updated_at is refreshed on every save.
		setUpdatedBy("C");
	}
	
	/**
	 * Restores the content values from a parcel.
	 * @param in
	 */
	protected void readFromParcel(Parcel in) {
        // Replaces the map directly, so unlike initialize there is no null check here.
        this._contentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

	// create from parcel flattened version
    public SyncObject(Parcel in)
    {
    	// Unlike the default constructor this does not set updated_by, so a restored object keeps
    	// whatever value was parceled.
    	ContentValues contentValues = in.readParcelable(null);
        initialize(contentValues);
    }
    
	/**
	 * Rows loaded from the database arrive here through newItem; rejecting null means later
	 * getters can rely on a non-null map, and updated_by is left as stored.
	 */
	protected void initialize(ContentValues contentValues)
	{
		if(contentValues == null)
		{
			throw new RuntimeException("You must provide a valid ContentValues to initialize a SyncObject.");
		}
		this._contentValues = contentValues;
	}

	/**
	 * Swaps the map without the null check that initialize performs.
	 */
	protected void setContentValues(ContentValues values)
	{
		this._contentValues = values;
	}
	
	/**
	 * Checks the cache first, then reads the DBContext annotation that getAnnotation finds on
	 * clazz; if getAnnotation finds none, theAnnotation is null and the next line throws.
	 */
	public static DBContextType getDBContextTypeForClass(Class<? extends IJSONSerializable> clazz)
	{
		DBContextType toReturn = _dbContextTypesAndClasses.get(clazz);
		if(toReturn == null)
		{
			DBContext theAnnotation = clazz.getAnnotation(DBContext.class);
			toReturn = theAnnotation.value();
			if(toReturn != null)
			{
				_dbContextTypesAndClasses.put(clazz, toReturn);
			}
		}
		return toReturn;
	}
	
	public DBContextType getDBContextType()
	{
		// Resolves by the runtime subclass, so a subclass's own annotation decides the context
		// rather than the EVENT one on SyncObject.
		return getDBContextTypeForClass(this.getClass());
	}
	
	//sync dictionary

	public String getOid() {
		// The oid is the key that update, delete, equals and hashCode match on.
		return getAsString("oid");
	}

	public void setOid(String oid) {
		put("oid", oid);
	}

	public long getId() {
		// A missing pk reads as 0, which saveWithUpdatedAt treats as having no local row id yet.
		return getAsLongPrimitive("pk");
	}

	public void setId(long pk) {
		put("pk", pk);
	}

	public Date getCreatedAt() {
		// Dates are stored as strings and parsed back in UTC; writing with putUTC and reading here
		// must use the same zone.
		return getAsUTCDate("created_at");
	}

	public void setCreatedAt(Date value) {
		putUTC("created_at", value);
	}

	public Date getUpdatedAt() {
		return getAsUTCDate("updated_at");
	}

	public void setUpdatedAt(Date value) {
		putUTC("updated_at", value);
	}

	public String getUpdatedBy() {
		return getAsString("updated_by");
	}

	public void setUpdatedBy(String updatedBy) {
		put("updated_by", updatedBy);
	}

	public Date getLastSync() {
		return getAsUTCDate("last_sync");
	}

	public void setLastSync(Date value) {
		putUTC("last_sync", value);
	}
	
	protected static SyncDateHelper getDateHelper() {
		return _dateHelper;
	}

	//sync object query helpers

	public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid) {
		// A null dbContext means the class's annotated context type is used.
		return findFirstByOid(clazz, oid, null);
	}

	public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid, com.pelnenix.bearing.client.util.db.DBContext dbContext)
	{
		// A null oid returns null without touching the database.
		return (oid == null) ? null : SyncObject.findFirstByField(clazz, "oid", oid, dbContext);
	}

	public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String field, String value) {
		return findFirstByField(clazz, field, value, null);
	}

	public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String field, String value, com.pelnenix.bearing.client.util.db.DBContext dbContext)
	{
		// The field name is formatted into the SQL text and only the value is bound, so field must
		// be a column name from code, e.g. "oid = ?" with {value}.
		List<T> result = findByCriteria(false, clazz, dbContext,
				String.format("%s = ?", field),
				new String[]{value},
				null, null);
		// No limit is passed, so every matching row is built before the first is taken.
		return !result.isEmpty() ? result.get(0) : null;
	}


	public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String criteria) {
		return findFirstByCriteria(clazz, criteria, null);
	}

	public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String criteria, String[] criteriaArgs) {
		T toReturn = null;
		// Limit "1" means at most one row is read.
		List<T> queryResult = findByCriteria(false, clazz, criteria, criteriaArgs, null, "1");
		if (!queryResult.isEmpty()) {
			toReturn = queryResult.get(0);
		}
		return toReturn;
	}

	public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String criteria, String[] criteriaArgs, String orderBy) {
		T toReturn = null;
		List<T> queryResult = findByCriteria(false, clazz, criteria, criteriaArgs, orderBy, "1");
		if (!queryResult.isEmpty()) {
			toReturn = queryResult.get(0);
		}
		return toReturn;
	}

	/**
	 * Builds "col in (?,?)" with one placeholder per value; e.g. values [a, b] give "col in (?,?)"
	 * with args {"a","b"}. A null or empty list leaves the criteria null, so every row of the
	 * table comes back.
	 */
	public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String columnName, List<String> values) {
		StringBuilder criteriaBuffer = new StringBuilder();
		if (values != null && !values.isEmpty()) {
			criteriaBuffer.append(columnName).append(" in (");
			for (int i=0; i<values.size(); i++) {
				criteriaBuffer.append("?,");
			}
			// Removes the comma after the last placeholder.
			criteriaBuffer.deleteCharAt(criteriaBuffer.length() - 1);
			criteriaBuffer.append(")");
		}
		String[] valueArray = null;
		if (values != null) {
			valueArray = new String[values.size()];
		}
		String criteria = criteriaBuffer.toString();
		if(StringUtility.isNullOrEmpty(criteria)) {
		    criteria = null;
		}
		// toArray fills the presized array, so the bound arguments keep the list's order.
		return findByCriteria(false, clazz, criteria, (valueArray == null ? null : values.toArray(valueArray)), null, null);
	}

	public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria) {
		return findByCriteria(false, clazz, criteria, null, null, null);
	}

	public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String orderBy) {
		return findByCriteria(false, clazz, criteria, null, orderBy, null);
	}

	public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String[] criteriaArgs) {
		return findByCriteria(false, clazz, criteria, criteriaArgs, null, null);
	}

	public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String[] criteriaArgs, String orderBy) {
		return findByCriteria(false, clazz, criteria, criteriaArgs, orderBy, null);
	}

	public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz, String criteria, String[] criteriaArgs, String orderBy, String limit) {
		// A null dbContext sends the query to the class's annotated context type.
		return findByCriteria(distinct, clazz, null, criteria, criteriaArgs, orderBy, limit);
	}

	/**
	 * Given an object type, criteria, and order by statement, this method returns a list of objects found in the database.
	 * @param <T> the type of SyncObject
	 * @param distinct whether or not distinct / unique results only should be returned.
	 * @param clazz the model class.
	 * @param dbContext the database context to check, or null to use the class's context type
	 * @param criteria criteria you want to use to filter. 
	 * @param criteriaArgs argument array
	 * @param orderBy the property sort order
	 * @param limit how many records to return
	 * @return list of {@link SyncObject} matching the filters
	 */
	public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext, String criteria, String[] criteriaArgs, String orderBy, String limit)
	{
		ArrayList<T> items = null;

		// The annotated type is resolved even when an explicit context is given; it drives the
		// check and the query whenever dbContext is not an EventDb.
		DBContextType dbContextType = SyncObject.getDBContextTypeForClass(clazz);
		try {
			// An explicit EventDb is checked for its own event oid; any other dbContext, including
			// null, falls back to the type check, which needs a selected event for EVENT classes.
			if(dbContext instanceof com.pelnenix.bearing.client.util.db.DBContext.EventDb)
			{
				SyncObject.checkDBAvailability(dbContext);
			}
			else
			{
				SyncObject.checkDBAvailability(dbContextType);
			}
		} catch (DatabaseException e) {
			// The type check flags its exception as a db assert, so that case gets a short log
			// line; other failures are logged with every parameter and the stack trace.
			if(e.isDbAssert()) {
			    CCLogger.error(TAG, "findByCriteria", e.getMessage());
			}
			else {
			    CCLogger.error(TAG, "findByCriteria", String.format("error = %s, distinct = %s, clazz = %s, criteria = %s, criteriaArgs = %s, orderBy = %s, limit = %s", e.getMessage(), distinct, clazz, criteria, Arrays.toString(criteriaArgs), orderBy, limit), e);
			}
			// Collections.emptyList is immutable, so callers must not add to a result that may be
			// empty, while non-empty results are mutable ArrayLists.
			return Collections.emptyList();
		}

		String tableName = EntityMetadata.tableNameForClass(clazz);

		if (tableName == null) {
			return Collections.emptyList();
		}

		Cursor cursor = null;

		try
		{
			// An explicit event database is queried itself, not the selected event's
			DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
			// Any dbContext that is not an EventDb is not passed to the query; the class's context
			// type is used in its place.
			cursor = dbContext instanceof com.pelnenix.bearing.client.util.db.DBContext.EventDb
				? queryHelper.query(dbContext, distinct, tableName, null, criteria, criteriaArgs, null, null, orderBy, limit)
				: queryHelper.query(dbContextType, distinct, tableName, null,
				criteria,
				criteriaArgs,
				null,
				null,
				orderBy,
				limit);	

			// An empty cursor fails moveToFirst, leaving items null and the method returning an
			// empty list.
			if ((cursor != null) && (cursor.moveToFirst())) {
				items = new ArrayList<T>();

				do {
					// newItem returns null when instantiation fails, and that null is added to the
					// list as is.
					T item = newItem(clazz, cursor);
					items.add(item);
				} while(cursor.moveToNext());
			}

		} catch (DatabaseException dbException) {
			// Rows built before the exception stay in items and are still returned.
			CCLogger.error(TAG, "findByCriteria", String.format("SyncObject encountered error : %s for parameters - distinct = %s, clazz = %s, criteria = %s, criteriaArgs = %s, orderBy = %s, limit = %s", dbException.getLocalizedMessage(), distinct, clazz, criteria, Arrays.toString(criteriaArgs), orderBy, limit), dbException);
		} finally {
			// The cursor is closed even after an exception; a failure to close is only logged.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					CCLogger.error(TAG, "findByCriteria", "SyncObject encountered error on close", e);
				}
			}
		}

		if (items != null) {
			return items;
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Returns the objects of a class built from the rows of a raw query.
	 * @param clazz class to query
	 * @param query raw sqlite query string
	 */
	@SuppressWarnings("resource")
	public static <T extends SyncObject> List<T> findByRawQuery(Class<T> clazz, String query) {
		// The query text runs as given; the class is used only for the availability check, the
		// table-name check and to build each row's object, so the query's column names must match
		// the keys the subclass reads.
		ArrayList<T> items = null;

		DBContextType dbContextType = SyncObject.getDBContextTypeForClass(clazz);
		
		try {
			SyncObject.checkDBAvailability(dbContextType);
		} catch (DatabaseException e) {
            CCLogger.error(TAG, "findByRawQuery", String.format("Error - unable to perform query without a selected event. clazz = %s, query = %s", clazz, query), e);
			return Collections.emptyList();
		}

		String tableName = EntityMetadata.tableNameForClass(clazz);

        if (tableName == null) {
            return Collections.emptyList();
        }

		Cursor cursor = null;

		try {
			// Unlike findByCriteria, no context type is passed to the raw query.
			cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query);

			if ((cursor != null) && (cursor.moveToFirst())) {
				items = new ArrayList<T>();

				do {
					T item = newItem(clazz, cursor);
					items.add(item);
				} while(cursor.moveToNext());
			}

		} catch (DatabaseException dbException) {
		    CCLogger.error(TAG, "findByRawQuery", String.format("SyncObject encountered error : %s for parameters - clazz = %s, query = %s", dbException.getLocalizedMessage(), clazz, query), dbException);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					CCLogger.error(TAG, "findByRawQuery", String.format("SyncObject encountered error : %s for parameters - clazz = %s, query = %s", e.getLocalizedMessage(), clazz, query), e);
				}
			}
		}

		if (items != null) {
			return items;
		} else {
			return Collections.emptyList();
		}
	}

	public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz, com.pelnenix.bearing.client.util.db.DBContext context) {
		// Null criteria, arguments, order and limit select every row in the given context.
		return findByCriteria(false, clazz, context, null, null, null, null);
	}

	public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz) {
		// Passes null criteria, so all rows of the class's annotated context come back.
		return findByCriteria(clazz, null);
	}

	/**
	 * Copies the cursor's current row into a fresh map without moving the cursor, so callers do
	 * the iteration.
	 */
	public static <T extends SyncObject> T newItem(Class<T> clazz, Cursor cursor) {
		ContentValues rowContentValues = new ContentValues();
		DatabaseQueryHelper.cursorRowToContentValues(cursor, rowContentValues);
		return newItem(clazz, rowContentValues);
	}

	/**
	 * Needs an accessible no-arg constructor. That constructor runs first and sets updated_by "C",
	 * then initialize replaces the whole map, so the stored row's values win. Reflection failures
	 * are logged and give null.
	 */
	private static <T extends SyncObject> T newItem(Class<T> clazz, ContentValues contentValues) {
		T toReturn = null;
		try {
			toReturn = clazz.newInstance();
			toReturn.initialize(contentValues);
		} catch (IllegalAccessException e1) {
			CCLogger.error(TAG, "newItem", "the default constructor is not visible", e1);
		} catch (InstantiationException e2) {
			CCLogger.error(TAG, "newItem", "the instance can not be created", e2);
		}
		return toReturn;
	}

	public static <T extends SyncObject> long getCount(Class<T> clazz) {
		return getCount(clazz, null);
	}

	/**
	 * Criteria are appended as raw SQL with no bound arguments; e.g. "pk > 5" gives "select
	 * count(*) as row_count from <table> where pk > 5".
	 */
	public static <T extends SyncObject> long getCount(Class<T> clazz, String criteria) {
		long count = 0;
		if (clazz != null) {
			String tableName = EntityMetadata.tableNameForClass(clazz);
			String query;
			if(StringUtility.isNullOrEmpty(criteria)) {
				query = String.format("select count(*) as %s from %s", "row_count", tableName);
			}
			else {
				query = String.format("select count(*) as %s from %s where %s", "row_count", tableName, criteria);
			}
			List<ContentValues> results = getStorageManager().getDatabaseQueryHelper().resultsForQuery(query, getDBContextTypeForClass(clazz));
			// With no result rows the count stays 0.
			if (results.size() > 0) {
				ContentValues contentValues = results.get(0);
				count = contentValues.getAsLong("row_count");
			}
		}
		return count;
	}

	/**
	 * @param clazz
	 * @param dateColumn
	 * @param tz
	 * @param criteria like "oid = 'abc'"
	 * @return the latest date in the column, or null
	 */
	public static <T extends SyncObject> Date getMaxDate(Class<T> clazz, String dateColumn, TimeZone tz, String criteria) {
		// Criteria are appended as raw SQL; e.g. column "updated_at" with "oid = 'abc'" gives
		// "select max(updated_at) as max_date from <table> where oid = 'abc'", and the string is
		// parsed in tz.
		Date date = null;
		if (clazz != null) {
			String tableName = EntityMetadata.tableNameForClass(clazz);
			StringBuilder query = new StringBuilder();
			query.append(String.format("select max(%s) as %s from %s", dateColumn, "max_date", tableName));
			if(!StringUtility.isNullOrEmpty(criteria)) {
				query.append(" where ").append(criteria);
			}
			List<ContentValues> results = getStorageManager().getDatabaseQueryHelper().resultsForQuery(query.toString(), getDBContextTypeForClass(clazz));
			if (results.size() > 0) {
				ContentValues contentValues = results.get(0);
				String maxDateString = contentValues.getAsString("max_date");
				date = SyncDateHelper.getDate(maxDateString, tz);
			}
		}
		return date;
	}
	
	/**
	 * Only a non-null context without an event oid fails. The exception is not flagged as a db
	 * assert, so findByCriteria logs it in full; it needs no throws clause, so DatabaseException
	 * is unchecked.
	 */
	private static void checkDBAvailability(com.pelnenix.bearing.client.util.db.DBContext dbContext){
		if (dbContext != null && dbContext.getEventOid() == null){
			throw new DatabaseException("Unable to perform query without a selected event");
		}
	}
	
	private static void checkDBAvailability(DBContextType dbContextType) throws DatabaseException{
		// Only EVENT-context classes need a selected event; the assert flag marks this case for
		// the shorter log line.
		if (DBContextType.EVENT == dbContextType && Event.getSelectedEventJSON() == null)
		{
			DatabaseException e = new DatabaseException("Unable to perform query without a selected event");
			e.setDbAssert(true);
			throw e;
		}
		
	}
	
	/**
	 * Builds a new list on each call, so callers may change it; last_sync is not among the
	 * excluded fields.
	 */
	protected static List <String> jsonFieldsToExcludeOnSerialize()
	{
		List <String> toReturn = new ArrayList <String> ();
		toReturn.add("oid");
		toReturn.add("pk");
		toReturn.add("created_at");
		toReturn.add("updated_at");
		toReturn.add("updated_by");
		
		return toReturn;
	}

	//sync object database support

	public long save() {
		// The current instant is used both as updated_at and, for a new row, as created_at.
		Date updatedAtUTC = new Date();

		return saveWithUpdatedAt(updatedAtUTC);
	}
																	
	public long saveWithUpdatedAt(Date updatedAtUTC)
	{
		long toReturn = -1;
		
		// Rows marked "C" or lacking updated_at get the new time; rows with any other updated_by
		// keep their stored updated_at.
		if( "C".equals( getUpdatedBy() ) || getUpdatedAt() == null )
		{
			this.setUpdatedAt(updatedAtUTC);
		}
		
		// With no pk but an oid, the stored row's pk is adopted so the map carries it;
		// localPkForOid gives -1 when no row has that oid.
		if(getId() <= 0 &&  getOid() != null )
		{
			long pk = SyncObject.localPkForOid(getClass(), getOid());
			if(pk != -1)
			{
				setId(pk);
			}
		}

		// With a pk but no oid, the oid is recovered from the stored row; it stays null if no row
		// has that pk, and the next step then makes one.
		if( getId() > 0 && getOid() == null )
		{
			String oid = SyncObject.localOidForPk(getClass(), (long)getId());
			setOid( oid );
		}
		
		if( getId() <= 0 ) 
		{
		} 
				
		// Guarantees update and insert have an oid to key on.
		if ( getOid() == null ) { //no oid is ever set so we set it here
			setOid(OidGenerator.generateOidString());
		}
		
		// A result of 0 from update is taken as "no row with this oid", which triggers the insert.
		// Example: a new object has updated_by "C", so updated_at becomes now; its pk is 0 and its
		// oid is null, so an oid is generated; update returns 0, so created_at becomes now and the
		// row is inserted.
		toReturn = update();
		if (toReturn == 0) { 
			if(getCreatedAt() == null)
			{
				setCreatedAt(updatedAtUTC);
			}
			toReturn = insert();
		}
		return toReturn;
	}

	public long insert() {
		long toReturn = -1;
		try {
			// Any exception is caught, logged and reported through ErrorTracker, so callers see
			// failure only as -1.
			toReturn =  getStorageManager().getDatabaseQueryHelper().insertOrThrow(getDBContextType(),
                    EntityMetadata.tableNameForClass(getClass()),
                    "last_sync",
                    _contentValues);
		} catch (Exception e) {
		    CCLogger.error(TAG, "insert", String.format("insert failed. Exception = %s for class = %s", e.getLocalizedMessage(), this.getClass()), e);
            ErrorTracker.logSilentException( this.getClass(), e);
			System.out.println(e.getCause());
		}
		return toReturn;
	}

	public long delete() {
		long toReturn = -1;
		// Without an oid nothing is deleted and -1 is returned.
		String oid = getOid();
		if (oid != null) {
			toReturn = getStorageManager().getDatabaseQueryHelper().delete(getDBContextType(),
					EntityMetadata.tableNameForClass(getClass()),
					"oid = ?",
					new String[]{ oid });
		}
		return toReturn;
	}

	public static <T extends SyncObject> long delete(Class<T> clazz, String[] oids) {
		long toReturn = -1;
		// Gives null for an EVENT class when no event is selected, and the method then returns -1.
		DBContextType dbContextType = SyncObject.getDBContext(clazz);
		if (dbContextType != null) {

			String tableName = EntityMetadata.tableNameForClass(clazz);
			if (tableName != null) {

				String whereClause = null;

				// Builds one placeholder per oid, e.g. three oids give "oid in (?, ?, ?)". For
				// null or empty oids the where clause stays null and oids are passed on as given.
				if (oids != null && oids.length > 0) {
					StringBuilder bindParams = new StringBuilder();
					for (int i=0; i<oids.length; i++) {
						if (i == 0) {
							bindParams.append("?");
						} else {
							bindParams.append(", ?");
						}
					}
					whereClause = String.format("oid in (%s)", bindParams.toString());
				}
				
				toReturn = getStorageManager().getDatabaseQueryHelper().delete(dbContextType,
						tableName,
						whereClause,
						oids);
			}
		}
		return toReturn;
	}

	/**
	 * Checks Event.getSelectedEvent, while checkDBAvailability checks getSelectedEventJSON.
	 */
	protected static <T extends SyncObject> DBContextType getDBContext(Class<T> clazz)
	{
		DBContextType toReturn = SyncObject.getDBContextTypeForClass(clazz);
		if(DBContextType.EVENT == toReturn && Event.getSelectedEvent() == null)
		{
			CCLogger.error(TAG, "getDBContext","unable to get context without a selected event.");
			toReturn = null;
		}
		return toReturn;
	}

	public long update() {
		long toReturn = -1;
		
		String oid = getOid();
		// The whole map, pk included, is written to the row matching the current oid; without an
		// oid -1 is returned.
		if (oid != null) {
			toReturn = getStorageManager().getDatabaseQueryHelper()
				.update(getDBContextType(), EntityMetadata.tableNameForClass(getClass()), _contentValues, "oid = ?", new String[]{ oid });
		}
		return toReturn;
	}

	public long updateWithNewOid(String newOid) {
		long toReturn = -1;
		String oid = getOid();
		// The map gets the new oid, but the where clause still uses the old one, so the stored row
		// is re-keyed. If the old oid was null, the map still changes but nothing is written.
		if(newOid != null) {_contentValues.put("oid", newOid);}
		if (oid != null) {
			toReturn = getStorageManager().getDatabaseQueryHelper()
				.update(getDBContextType(), EntityMetadata.tableNameForClass(getClass()), _contentValues, String.format("%s = ?", "oid"), new String[]{ oid });
		}
		return toReturn;
	}

	public static long localPkForOid(Class<? extends SyncObject> clazz, String oid) {
		long toReturn = -1;
		// Looks in the class's annotated context, since no dbContext is passed.
		SyncObject theObject = SyncObject.findFirstByOid(clazz, oid);
		if(theObject != null)
		{
			toReturn = theObject.getId();
		}
		return toReturn;
	}

	public static String localOidForPk(Class<? extends SyncObject> clazz, long pk) {
		String toReturn = null;
		// The long is concatenated into the criteria, e.g. pk 42 gives " pk = 42".
		SyncObject theObject = SyncObject.findFirstByCriteria(clazz, " pk = " + pk);
		if(theObject != null)
		{
			toReturn = theObject.getOid();
		}
		return toReturn;
	}

	//generic getters

	public Object get(String key) {
		return _contentValues.get(key);
	}

	@SuppressWarnings("unchecked")
	public List<String> getAsList(String key) {
		// Expects the JSON array string written by put(String, List); a missing key or a parse
		// failure gives a new empty list, never null.
		Object value = _contentValues.get(key);
		if (value != null) {
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray((String) value);
				return (List<String>) ObjectJSONSerializer.deserializeJSONObject(jsonArray);
			} catch (InstantiationException e) {
				CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
			} catch (IllegalAccessException e) {
				CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
			} catch (JSONException e) {
				CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
			}
		}
		return new ArrayList<String>();
	}

	public Boolean getAsBoolean(String key) {
		Boolean toReturn = false;
		Object value = _contentValues.get(key);
		if (value != null) {
			// Single-character values are true only for "1", "t" or "T", so a stored Integer 1
			// reads true and 0 or "f" read false. Longer values such as "true" go to
			// ContentValues.getAsBoolean, and a missing key gives false.
			if (value.toString().length() == 1) {
			    toReturn = _contentValues.getAsString(key) != null && (_contentValues.getAsString(key).equals("1") || _contentValues.getAsString(key).equalsIgnoreCase("t"));
			} else {
				toReturn = _contentValues.getAsBoolean(key);
			}
		}
		return toReturn;
	}

	public Double getAsDouble(String key) {
		return _contentValues.getAsDouble(key);
	}

	public Integer getAsInteger(String key) {
		return _contentValues.getAsInteger(key);
	}

	public int getAsIntPrimitive(String key) {
		Integer obj = _contentValues.getAsInteger(key);
		// A missing or unconvertible value gives 0.
		return obj == null ? 0 : obj.intValue();
	}

	public Long getAsLong(String key) {
		return _contentValues.getAsLong(key);
	}

	public long getAsLongPrimitive(String key) {
		Long obj = _contentValues.getAsLong(key);
		return obj == null ? 0 : obj.longValue();
	}

	public String getAsString(String key) {
		return (String)_contentValues.getAsString(key);
	}

	// date helpers

	public Date getAsUTCDate(String key) {
		return getDate(key, DateFormatterConstants.UTC_TZ);
	}

	public Date getAsEventDate(String key) {
		// Parsed in the selected event's time zone, so the value must have been written with
		// putEventTimeZone to round-trip.
		return getDate(key, Event.getSelectedEventTimeZone());
	}

	protected String getAsUrl(String key) {
		String url = getAsString(key);
		// During integration testing the stored URL is passed through a mapping first.
		if (CalabashHelper.TESTING_INTEGRATION) {
			url = CalabashHelper.mapUrl(url);
		}
		return url;
	}

	protected Date getDate(String key, TimeZone tz) {
		// A missing key passes a null string to SyncDateHelper.getDate.
		return SyncDateHelper.getDate(getAsString(key), tz);
	}

	//generic setters

	public void put(String key, Boolean value) {
		// A null only clears the key if putNull accepts it; see putNull.
		if (value == null) {
			putNull(key);
		} else {
			_contentValues.put(key, value);
		}
	}

	public void put(String key, Double value) {
		if (value == null) {
			putNull(key);
		} else {
			_contentValues.put(key, value);
		}
	}

	public void put(String key, Integer value) {
		if (value == null) {
			putNull(key);
		} else {
			_contentValues.put(key, value);
		}
	}

	public void put(String key, Long value) {
		if (value == null) {
			putNull(key);
		} else {
			_contentValues.put(key, value);
		}
	}

	public void put(String key, String value) {
		if (value == null) {
			putNull(key);
		} else {
			_contentValues.put(key, value);
		}
	}

	// date helpers

	public void putUTC(String key, Date value) {
		put(key, value, DateFormatterConstants.UTC_TZ);
	}

	public void putEventTimeZone(String key, Date value) {
		put(key, value, Event.getSelectedEventTimeZone());
	}

	public void put(String key, Date value, TimeZone tz) {
		if (value == null) {
			putNull(key);
		} else {
			// Dates are stored as strings in tz, so the matching getter must parse with the same
			// zone.
			String formattedDate = SyncDateHelper.formatForDB(value, tz);
			_contentValues.put(key, formattedDate);
		}
	}

	public void put(String key, List<String> value) {
		if (value == null) {
			putNull(key);
		} else {
			// The list is stored as a JSON array: ["a", "b"] becomes "[\"a\",\"b\"]". getAsList
			// reads the column back through JSONArray.
			String valueAsString = new JSONArray(value).toString();
			_contentValues.put(key, valueAsString);
		}
	}

	protected void putNull(String key) {
		// Only keys listed by propertyNames get an explicit null; for any other key a null is
		// ignored and the earlier value stays.
		if (propertyNames().contains(key)) {
			_contentValues.putNull(key);
		}
	}

	public void copyDateValueFromSyncObject(SyncObject toCopyFrom, String fromColumn, String toColumn) {
		if (toCopyFrom != null && fromColumn != null && toColumn != null) {
			// Goes through UTC on both sides; a missing or unparsable source date leaves the
			// target column unchanged.
			Date toCopy = toCopyFrom.getAsUTCDate(fromColumn);
			if(toCopy != null) {
				this.putUTC(toColumn, toCopy);
			}
		}
	}

	//dynamic property methods

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// The insertion-ordered map keeps the base columns first.
		LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
		toReturn.put("pk", Integer.class);
		toReturn.put("oid", String.class);
		toReturn.put("created_at", Date.class);
		toReturn.put("updated_at", Date.class);
		toReturn.put("updated_by", String.class);
		toReturn.put("last_sync", Date.class);
		return toReturn;
	}

	//returns the list of all properties which should be interpreted as dates
	public Set<String> propertyNamesForUTCDateColumns() {
		// The same three columns that the UTC setters above write.
		HashSet<String> toReturn = new HashSet<String>();
		toReturn.add("created_at");
		toReturn.add("updated_at");
		toReturn.add("last_sync");

		return toReturn;
	}

	public List<? extends SyncObject> childObjectsForRelationship( MdEntityRelationship relationship) {
		List<? extends SyncObject> toReturn = null;
		if(relationship != null)
		{
			Class<? extends SyncObject> entityClass = EntityMetadata.modelClassForTableName(relationship.getChildEntityName());
			if(entityClass != null)
			{
				// No wildcards are added, so LIKE matches the oid itself; a null oid is bound as
				// the string "null".
				String query = relationship.getChildColumnName() + " LIKE ?";
				toReturn = SyncObject.findByCriteria(entityClass, query, new String[]{ String.valueOf(getOid()) });
				// An empty result is turned into null, so callers must check for null rather than
				// emptiness.
				if(toReturn.isEmpty())
				{
					toReturn = null;
				}
			}
		}
		return toReturn;
	}

	@SuppressWarnings("unchecked")
	public List<? extends SyncObject> relatedObjectsThroughJoinTable(MdJoinTable joinTable) {
		List<? extends SyncObject> toReturn = null;
		if(joinTable != null)
		{
			Class<? extends SyncObject> entityClass = EntityMetadata.modelClassForTableName(joinTable.getTableTwoName());
			if(entityClass != null)
			{
				String keyColumnValue = null;
				
				// The key value comes from this object's getter for the table-one key column. Any
				// failure, including a non-String result, is caught, and the value then falls back
				// to the oid.
				String methodName = ClassUtility.getterMethodNameFromName(joinTable.getTableOneKeyColumnName());
				
				try {
					keyColumnValue = (String)MethodUtils.invokeMethod(this,methodName,(Object [])null);
				} catch (Exception e) {

					CCLogger.warn("SyncObject:relatedObjectDictionariesThroughJoinTable error ("+e.getClass()+") "+e.getMessage());
				}
				if(keyColumnValue == null) {
					keyColumnValue = this.getOid();
				}

				String attributeColumns = joinTable.getJoinAttributeColumnNames();
				if(attributeColumns == null || attributeColumns.length() == 0) {  
					// "NULL" keeps the SELECT list valid when the join table has no attribute
					// columns.
					attributeColumns = "NULL";
				}

				// Builds e.g. "SELECT a,b, T2.* FROM J INNER JOIN T2 on T2.k = J.t2 WHERE J.t1
				// LIKE 'value'", with the value quoted by sqlEscapeString.
				StringBuilder joinTableQueryBuffer = new StringBuilder("SELECT ");
				// fields from the join table
				joinTableQueryBuffer.append(attributeColumns).append(", ");
				
				// fields from t2
				joinTableQueryBuffer.append(joinTable.getTableTwoName()).append(".* FROM ");
				
				// inner join from the join table to t2
				joinTableQueryBuffer.append(joinTable.getJoinTableName()).append(" INNER JOIN ");
				joinTableQueryBuffer.append(joinTable.getTableTwoName()).append(" on ");
				joinTableQueryBuffer.append(joinTable.getTableTwoName()).append(".");
				joinTableQueryBuffer.append(joinTable.getTableTwoKeyColumnName()).append(" = ");
				joinTableQueryBuffer.append(joinTable.getJoinTableName()).append(".");
				joinTableQueryBuffer.append(joinTable.getTableTwoJoinColumnName()).append(" WHERE ");
				joinTableQueryBuffer.append(joinTable.getJoinTableName()).append(".");
				joinTableQueryBuffer.append(joinTable.getTableOneJoinColumnName()).append(" LIKE ");
				joinTableQueryBuffer.append(DatabaseUtils.sqlEscapeString(String.valueOf(keyColumnValue)));
				
				// Each row holds the join attributes plus all T2 columns and goes whole into
				// newItem, so the built objects carry the join attributes as extra keys; with no
				// rows the result is null.
				List<ContentValues> results = getStorageManager().getDatabaseQueryHelper().resultsForQuery(joinTableQueryBuffer.toString());
				if(results != null)
				{
					for(ContentValues row : results)
					{
						if(toReturn == null) {
							toReturn = new ArrayList<SyncObject>();
						}
						SyncObject newObject = SyncObject.newItem(entityClass, row);
						((ArrayList<SyncObject>)toReturn).add(newObject);
					}
				}
				
			}
		}
		return toReturn;
	}

	public List<Asset> assetsOfType(String assetType) {
		Class<Asset> assetClass = Asset.class;
		String tableName = EntityMetadata.tableNameForClass(this.getClass());
		// asset_type is matched as a substring, so "IMAGE" would match both IMAGE_MAIN and
		// IMAGE_DETAIL.
		String criteriaString = " entity_table_name LIKE ? and entity_record_oid = ? and asset_type LIKE ?";
		String[] criteriaArgs = new String[]{ String.valueOf(tableName), String.valueOf(this.getOid()), "%" + assetType + "%" };
		return SyncObject.findByCriteria(assetClass, criteriaString, criteriaArgs );
	}

	public Asset firstAssetOfType(String assetType) {
		Class<Asset> assetClass = Asset.class;
		String tableName = EntityMetadata.tableNameForClass(this.getClass());
		String criteriaString = " entity_table_name LIKE ? and entity_record_oid = ? and asset_type LIKE ?\t";
		String[] criteriaArgs = new String[]{ String.valueOf(tableName), String.valueOf(this.getOid()), "%" + assetType + "%" };
		// No order is given, so when several assets match, the database decides which row comes
		// first.
		return SyncObject.findFirstByCriteria(assetClass, criteriaString, criteriaArgs );
	}

	public Asset imageMainAsset() {
		return firstAssetOfType("IMAGE_MAIN");
	}

	public List<Asset> imageDetailAssets() {
		return assetsOfType("IMAGE_DETAIL");
	}

	public List<Asset> documentAssets() {
		return assetsOfType("DOCUMENT");
	}

	
	public void writeToParcel(Parcel dest, int flags)
    {
    	
         // For now, just assume that we're not going to have unparcelable values.
    	dest.writeParcelable(_contentValues, 0);
    }

	protected String getFormattedValue(String property) {
		// Gives e.g. "oid : abc".
		return String.format("%s : %s",property,get(property) );
	}
	
	protected String getFormattedValues(String... properties) {
		// Joins with ", ", e.g. ("oid", "pk") gives "oid : abc, pk : 5".
		StringBuilder builder = new StringBuilder();
		for ( String property : properties ) {
			if ( builder.length() > 0 ) {
				builder.append( ", " );
			}
			builder.append(getFormattedValue(property));
		}
		return builder.toString();
	}
    
	 @Override
	    public int hashCode()
	    {
	        final int prime = 31;
	        int result = 1;
	        // The hash depends on the oid, which save or updateWithNewOid may change, so an object
	        // should not be mutated while it sits in a hash-based collection.
	        result = prime * result + ((this.getOid() == null) ? 0 : this.getOid().hashCode());
	        result = prime * result + ((this._dbContextType != null) ? this._dbContextType.hashCode() : 0);
	        return result;
	    }

	    @Override
	    public boolean equals(Object obj)
	    {
	        if (this == obj)
	        {
	            return true;
	        }        
	        
	        if (obj == null)
	        {
	            return false;
	        }

	        if (this.getClass() != obj.getClass())
	        {
	            return false;
	        }

	        // An object without an oid equals only itself, through the identity check above.
	        if (this.getOid() == null)
	        {
	            return false;
	        }

	        SyncObject other = (SyncObject) obj;

	        if (!this.getOid().equals(other.getOid()))
	        {
	            return false;
	        }
	        
	        if (this._dbContextType != other._dbContextType)
	        {
	            return false;
	        }

	        return true;
	    }
}
