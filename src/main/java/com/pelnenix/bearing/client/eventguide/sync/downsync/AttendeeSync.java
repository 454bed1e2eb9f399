package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downsync that attempts to download all the attendee data for a given event.
 */
public class AttendeeSync implements ISyncTask {
	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
	private static final String TAG = AttendeeSync.class.getSimpleName();

	/**
	 * Static, so only one attendee sync runs per process across all instances. A second caller
	 * logs a warning and returns at once.
	 */
	private static final AtomicBoolean isRunning = new AtomicBoolean();

	private final AtomicBoolean interrupt;

	private AttendeeHandler handler;

	/**
	 * Creates a new instance of this sync task that will track interruptions
	 * using an AtomicBoolean.
	 */
	public AttendeeSync() {
		this(new AtomicBoolean());
	}

	/**
	 * Creates a new instance of this sync task that will track interruptions
	 * using thread killed.
	 * 
	 * @param threadKilled
	 *            An AtomicBoolean that controls when the sync task stops
	 *            working as soon as possible.
	 */
	public AttendeeSync(AtomicBoolean threadKilled) {
		interrupt = threadKilled;
		handler = new AttendeeHandler();
	}

	/**
	 * Performs this sync task directly on the calling thread.
	 * 
	 * @see ISyncTask
	 */
	@Override
	public void sync() throws InterruptedException {
		sync(null);
	}

	/**
	 * Performs this sync task directly on the calling thread.
	 * 
	 * @see ISyncTask
	 */
	@Override
	public void sync(Messenger replyTo) throws InterruptedException {
		if (!isRunning.getAndSet(true)) {
			try {
				loadRemoteData();
			} finally {
				isRunning.set(false);
			}
		} else {
			CCLogger.warn(TAG, "sync: ", "attendee sync already running.");
		}
		// Sent both after a real run and when the call was skipped because another sync was
		// active. It is not sent if loadRemoteData throws, because the exception leaves this
		// method first.
		SyncTaskHelper.sendDoneMessage(this, replyTo);
	}

	/**
	 * Checks for an interruption and stops the work, if interrupted.
	 * 
	 * @throws InterruptedException
	 *             if the thread was interrupted
	 */
	public void checkInterrupt() throws InterruptedException {
		if (interrupt.get()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Sets the variable this thread uses to track interruption to true,
	 * signalling the thread to stop working as soon as possible.
	 * 
	 * @see ISyncTask
	 */
	@Override
	public void interrupt() {
		interrupt.set(true);
	}

	/**
	 * Delegates to the handler, which holds the last HTTP status, or -1 when the request got no
	 * response.
	 */
	public int getStatusCode() {
		return handler.getStatusCode();
	}

	/**
	 * Loads attendee data remotely.
	 * 
	 * @throws InterruptedException
	 */
	private void loadRemoteData() throws InterruptedException {
		// The interrupt flag is read only here, before the download starts. The paging loop does
		// not check it.
		checkInterrupt();
		handler.getEntireAttendeeList();
	}

	public static class AttendeeHandler {

		private static final String TAG = AttendeeHandler.class.getSimpleName();

		private Integer querPageSize;

		private String nextPageUrl;

		private Map<String, String> responseHeader;
		private boolean hasMore;

		private int statusCode;
		
		private int totalRecords = -1;
		private Integer currentOffset = 0;

		
		public int getTotalRecords() {
			return totalRecords;
		}

		public void getEntireAttendeeList() {
			// Resets paging state so that a second run on the same handler starts from the first
			// page.
			currentOffset = 0;
			hasMore = true;

			long recordsUpdated = 0;

			String sinceDate = getSinceDate();
			if (DEBUG) {
				CCLogger.log(TAG, "getEntireAttendeeList", "since " + sinceDate);
			}

			long start = System.nanoTime();
			if (DEBUG) {
				CCLogger.verbose(TAG, "getEntireAttendeeList: ",
						"performance start " + start);
			}
			// The loop ends only when hasMore turns false. That happens when no URL can be built,
			// when a request fails, or when setupNextPageInfo finds no next page. The feature flag
			// is read again on every page.
			while (hasMore) {
				if (ApplicationSettings
						.isFeatureEnabled("android_attendee_directory")) {
					recordsUpdated += loadNextPage();
				} else {
					recordsUpdated += loadNextPageOld(sinceDate);
				}
			}

			// Observers of the attendees URI are notified only when at least one record was saved
			// during the whole run.
			if (recordsUpdated > 0) {
				if (DEBUG) {
					long end = System.nanoTime();
					CCLogger.verbose(TAG, "getEntireAttendeeList: ", String
							.format("attendee sync finished after %s seconds",
									TimeUnit.NANOSECONDS.toSeconds(end -
			                start)));
				}
				ContentResolver contentResolver = ApplicationDelegate
						.getContext().getContentResolver();
				Uri url = EventContentProvider.buildEntityUri(
						Event.getSelectedEvent(), "attendees")
						.build();
				if (DEBUG) {
					CCLogger.verbose(TAG, "getEntireAttendeeList",
							"notifying " + recordsUpdated
									+ " records updated since " + sinceDate
									+ " to " + url);
				}
				contentResolver.notifyChange(url, null);
			}
		}

		public int getStatusCode() {
			return statusCode;
		}

		long loadNextPage() {
			long recordCount = 0;

			// Each page in the directory path is requested from the next_sync URL that the
			// previous response stored. The base directory URL is used when none (or an empty
			// one) is stored.
			String url = EventSetting
					.settingValueForName("attendeeNextSync");

			if (TextUtils.isEmpty(url)) {
				CompassUriBuilder builder = getAttendeeListUrl();
				if (!builder.isInitialized()) {
					hasMore = false;
					return recordCount;
				} else {
					url = builder.toString();
				}
			}

			RequestFuture<JSONObject> future = RequestFuture.newFuture();
			JsonObjectRequest request = new JsonObjectRequest(url, null,
					future, future) {
				@Override
				public Map<String, String> getHeaders()
						throws AuthFailureError {
					return NetworkQueue.insertStandardHeaders(super.getHeaders());
				}

				// Runs before parsing, so the status and headers are recorded for every response
				// that arrives. handleResult reads the Paging header from them.
				@Override
				protected Response<JSONObject> parseNetworkResponse(
						NetworkResponse response) {
					statusCode = response.statusCode;
					responseHeader = response.headers;
					return super.parseNetworkResponse(response);
				}
			};

			NetworkQueue.getInstance().addToRequestQueue(request);
			try {
				// get() blocks until Volley delivers the result or error through the future,
				// so this must run off the main thread. By then statusCode holds this response's
				// status; a 202 (not ready) body is not saved.
				JSONObject updatedUserInfo = future.get();
				if (statusCode == 202) {
					hasMore = false;
				} else {
					recordCount = handleResult(updatedUserInfo, responseHeader);
				}
			} catch (InterruptedException | ExecutionException e) {
				// -1 means no HTTP response was received. If the VolleyError carries a response,
				// its status and headers replace these values.
				statusCode = -1;
				responseHeader = null;
				if (e instanceof ExecutionException) {
					Throwable throwable = ((ExecutionException) e).getCause();
					if ((throwable instanceof VolleyError)
							&& ((VolleyError) throwable).networkResponse != null) {
						statusCode = ((VolleyError) throwable).networkResponse.statusCode;
						responseHeader = ((VolleyError) throwable).networkResponse.headers;
					}
				}
				hasMore = false;
			}
			
			return recordCount;
		}
		
		
		long loadNextPageOld(String sinceDate) {
			long recordCount = 0;
			
			CompassUriBuilder builder = getAttendeeListUrlOld(sinceDate);
			if (!builder.isInitialized()) {
				hasMore = false;
			} else {
				String url = builder.toString();

				RequestFuture<JSONObject> future = RequestFuture.newFuture();

				JsonObjectRequest request = new JsonObjectRequest(url, null, future,
						future) {

					@Override
					protected Response<JSONObject> parseNetworkResponse(
							NetworkResponse response) {
						statusCode = response.statusCode;
						responseHeader = response.headers;
						return super.parseNetworkResponse(response);
					}

					@Override
					public Map<String, String> getHeaders()
							throws AuthFailureError {
						return NetworkQueue.insertStandardHeaders(super.getHeaders());
					}
					
				};

				NetworkQueue.getInstance().addToRequestQueue(request);
				try {
					JSONObject updatedUserInfo = future.get();
					recordCount = handleResult(updatedUserInfo, responseHeader);
				} catch (InterruptedException | ExecutionException e) {
					statusCode = -1;
					responseHeader = null;
					if (e instanceof ExecutionException) {
						Throwable throwable = ((ExecutionException) e)
								.getCause();
						if ((throwable instanceof VolleyError)
								&& ((VolleyError) throwable).networkResponse != null) {
							statusCode = ((VolleyError) throwable).networkResponse.statusCode;
							responseHeader = ((VolleyError) throwable).networkResponse.headers;
						}
					}
					hasMore = false;
				}
			}
			
			return recordCount;
		}

		/*
		 * e.g. attendee/list?access_token={access_token}&event_secret={event_secret}&
		 * per_page={quer_page_size}&offset={attendee_offset}&
		 * since={since_date}&cache-bypass={current_time_millis}
		 */
		protected CompassUriBuilder getAttendeeListUrlOld(String sinceDate) {

			CompassUriBuilder builder = new CompassUriBuilder(
					CompassUriBuilder.UrlType.V3_ATTENDEE_LIST_URL);

			if (TextUtils.isEmpty(sinceDate)) {
				sinceDate = getSinceDate();
			}

			builder.appendAccessToken();

			String eventOid = Event.getSelectedEventOid();

			Event event = (Event) SyncObject.findFirstByOid(Event.class, eventOid);
			if (event != null && !TextUtils.isEmpty(event.getEventSecret())) {
				builder.appendQueryParameter("event_secret",
						event.getEventSecret());
			}
			// Fixed page size of 500. The offset comes from the previous page's Paging header and
			// is reset to 0 at the start of each full run.
			builder.appendQueryParameter("per_page",
					String.valueOf(500));
			builder.appendQueryParameter("offset", String.valueOf(currentOffset));
			builder.appendQueryParameter("since", sinceDate);
			// A fresh timestamp makes every request URL different, so a cache cannot answer it
			// with an earlier page.
			builder.appendQueryParameter("cache-bypass",
					String.valueOf(System.currentTimeMillis()));

			return builder;
		}
		
		protected CompassUriBuilder getAttendeeListUrl() {

			CompassUriBuilder builder = new CompassUriBuilder(
					CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);

			builder.appendAccessToken();

			String eventOid = Event.getSelectedEventOid();

			Event event = (Event) SyncObject.findFirstByOid(Event.class, eventOid);
			if (event != null && !TextUtils.isEmpty(event.getEventSecret())) {
				builder.appendQueryParameter("event_secret",
						event.getEventSecret());
			}

			return builder;
		}

		String getSinceDate() {
			String since = EventSetting
					.settingValueForName("attendeesLastSyncDate");

			// If no since date is stored, the newest local attendee updated_at is saved and used.
			// If that is also empty, the epoch (new Date(0)) is returned instead.
			if (TextUtils.isEmpty(since)) {
				since = DateUtility
						.formatDatetimeForRESTURL(SyncObject.getMaxDate(
								Attendee.class, "updated_at",
								DateFormatterConstants.UTC_TZ, null));
				EventSetting.saveSettingValueForName(since,
						"attendeesLastSyncDate");

				if (TextUtils.isEmpty(since)) {
					since = DateUtility.formatDatetimeForRESTURL(new Date(0));
				}
			}

			return since;
		}

		/**
		 * Handles the attendee list result from the JSON body or response.
		 * Deletes old attendees, then saves all new ones within a transaction to
		 * ensure proper database access.
		 * 
		 * @param responseBody
		 *            The JSON result from the network call
		 * @param responseHeader 
		 *            The Map of the http response headers
		 * 
		 * @return A long of the number of records downloaded and saved
		 */
		private long handleResult(JSONObject responseBody,
				Map<String, String> responseHeader) {
			long recordCount = 0;

			Event event = Event.getSelectedEvent();
			if (event == null) {
				return recordCount;
			}

			DatabaseQueryHelper helper = new DatabaseQueryHelper();
			helper.alterAttendeesTable();
			final List<Attendee> attendees = parseResponse(responseBody);
			final String userIdent = User.getInstance().getIdent();

			//Remove duplicates directly by ident before attempting save to database
			boolean userAdded = false;
			final List<String> idents = new ArrayList<String>();
			for (Attendee attendee : attendees) {
				idents.add(attendee.getIdent());

				// Every parsed attendee must have a non-null ident. Finding the current user's
				// ident triggers the userAddedToAttendeeList broadcast after the save.
				if (attendee.getIdent().equals(userIdent)) {
					userAdded = true;
				}
			}

			StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
				@Override
				public boolean runWithDb(SQLiteDatabaseHolder db) {
					// Runs inside the same transaction as the saves, so existing rows with these
					// idents are deleted and replaced together.
					cleanDuplicates(idents); 
					
					// 10 * 60 * 1000 = 600,000 ms. Attendees without an updated_at get a time 10
					// minutes before now. These values count toward the max updated_at that
					// setupNextPageInfo later stores as attendeesLastSyncDate.
					Date updatedAt = new Date(System.currentTimeMillis() - 10 * 60 * 1000); //10 minutes in the past
					for (Attendee attendee : attendees) {
						attendee.setUpdatedBy("S");
						if (attendee.getUpdatedAt() == null) {
							attendee.setUpdatedAt(updatedAt);
						}
						attendee.save();
						// Lets other threads reach the database between saves in a long page
						// transaction.
						db.yieldIfContendedSafely();
						
					}
					return true;
				}
			});
			recordCount = attendees.size();
			if (userAdded) {
				LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).
						sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
			}

			prepareNextPage(responseHeader);
			return recordCount;
		}

		void cleanDuplicates(List<String> idents) {
			// An empty list would produce "ident in ()", so the delete is skipped.
			if (!idents.isEmpty()) {
				//Create and execute delete query to clean out possible duplicates
				StringBuilder builder = new StringBuilder();
				builder.append("ident").append(" in (");
				for (int i = 0; i < idents.size(); i++) {
					builder.append("?,");
				}
				builder.append(")");

				// Each ident adds "?,". For three idents the text is "ident in (?,?,?,)", and this
				// replace turns it into "ident in (?,?,?)".
				String whereClause = builder.toString().replace(",)", ")");
				String[] whereArgs = idents.toArray(new String[idents.size()]);
				new DatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "attendees", whereClause, whereArgs);
			}
		}

		/**
		 * Parses the response returned by the attendee API and
		 * returns a list of parsed Attendee objects.
		 * 
		 * @param networkResponse
		 *            Value returned from the network request
		 * @return List of {@link Attendee} objects if networkResponse is a
		 *         JSONObject. Otherwise returns empty list.
		 */
		public List<Attendee> parseResponse(Object networkResponse) {
			JSONObject result = null;

			// Anything that is not a JSONObject, including null, yields an empty list. The old
			// path reads the array under "attendee_directory".
			if (networkResponse != null
					&& networkResponse instanceof JSONObject) {
				result = (JSONObject) networkResponse;
			}
			if (ApplicationSettings
					.isFeatureEnabled("android_attendee_directory")) {
				return toAttendeeList(result);
			} else {
				JSONArray attendeeArray = result == null ? null : result
						.optJSONArray("attendee_directory");
				return toAttendeeListOld(attendeeArray);
			}
		}

		public void prepareNextPage(Map<String, String> responseHeader) {
			if (responseHeader != null
					&& responseHeader
							.containsKey("Paging")) {
				setupNextPageInfo(responseHeader
						.get("Paging"));
			} else {
				setupNextPageInfo(null);
			}
		}

		/**
		 * Converts the JSONObject returned by the network call to a list of
		 * Attendee objects. This method separates the attendees that should be
		 * deleted from the ones that should be saved.
		 * 
		 * @param attendeeResult
		 *            The JSONObject to be converted
		 * @return List of attendees that should be saved locally
		 */
		protected List<Attendee> toAttendeeList(JSONObject attendeeResult) {
			JSONArray attendees;
			String nextSync;

			List<Attendee> data = new ArrayList<Attendee>();

			// sanity check
			if (attendeeResult == null) {
				return data;
			}

			attendeeResult.optJSONArray("remaining");
			nextSync = attendeeResult
					.optString("next_sync");
			// optString gives "" when next_sync is absent; loadNextPage then falls back to the
			// directory URL.
			EventSetting.saveSettingValueForName(nextSync,
					"attendeeNextSync");
			attendeeResult.optString("next");

			attendees = attendeeResult
					.optJSONArray("attendees");

			if (attendees != null) {
				List<String> removedOids = new ArrayList<String>();
				for (int i = 0; i < attendees.length(); i++) {
					try {
						JSONObject rawAttendeeJson = attendees
								.getJSONObject(i);
						String oid = rawAttendeeJson
								.optString("oid");
						boolean removed = rawAttendeeJson
								.optBoolean("removed");

						if (removed) {
							removedOids.add(oid);
						} else {
							int generation = rawAttendeeJson
									.optInt("generation");

							Attendee attendee = Attendee.findFirstByOid(
									Attendee.class, oid);

							// A record is stored only if it is new or its generation is higher.
							// optInt gives 0 when generation is absent, so such an entry never
							// replaces a stored attendee whose generation is 0 or more.
							if (attendee == null
									|| attendee.getGeneration() < generation) {
								attendee = Attendee
										.parseAttendee(rawAttendeeJson);

								if (attendee != null) {
									data.add(attendee);
								}
							}
						}
					} catch (JSONException e) {
						CCLogger.error(
								TAG,
								"toAttendeeList",
								"Error parsing Attendee JSON received from server "
										+ e.getMessage());
					}
				}
				if (removedOids.size() > 0) {
					// Removed attendees are deleted here, outside the transaction in handleResult
					// that saves the rest of the page.
					Attendee.delete(
							Attendee.class,
							removedOids.toArray(new String[removedOids.size()]));
				}
			}
			return data;
		}

		/**
		 * Converts the JSONArray returned by the old attendee list network
		 * call to a list of Attendee objects.
		 * 
		 * @param attendeeResult
		 *            The JSONArray to be converted
		 * @return List of attendees that should be saved locally
		 */
		protected List<Attendee> toAttendeeListOld(JSONArray attendeeResult) {
			List<Attendee> data = new ArrayList<Attendee>();

			if (attendeeResult != null) {
				if (DEBUG) {
					CCLogger.log(TAG, "toAttendeeListOld", String.format(
							"downloaded attendee list - %s, totalRecords = %s",
							attendeeResult.length(), getTotalRecords()));
				}

				Attendee.AttendeeSortOrder sortOrderPreference = Attendee.AttendeeSortOrder.get();
				for (int i = 0; i < attendeeResult.length(); i++) {
					try {
						JSONObject rawAttendeeJson = attendeeResult
								.getJSONObject(i);
						Attendee attendee = Attendee.parseAttendee(
								rawAttendeeJson, sortOrderPreference);
						if (attendee != null) {
							data.add(attendee);
						}
					} catch (JSONException e) {
						CCLogger.error(
								TAG,
								"toAttendeeListOld",
								"Error parsing Attendee JSON received from server "
										+ e.getMessage());
					}
				}
			}
			return data;
		}


		/**
		 * Set up the next page for downloading the more records from the server.
		 * <p>
		 *
		 * This method configures the next page url by parsing the information from the given paging header.
		 * The paging information is used to set the current page offset for paging, total download count
		 * and the next download page that request the next batch of records from the server.
		 *
		 * @param pagingHeader - http JSON response header when this attendee list was downloaded.
		 */
		private void setupNextPageInfo(String pagingHeader) {
			if (DEBUG) {CCLogger.log(TAG, "setupNextPageInfo", String.format("has paging info - %s ", pagingHeader != null));}

			JSONObject pagingInfo;
			try {
				pagingInfo = pagingHeader != null ? new JSONObject(pagingHeader) : new JSONObject();

				if (!pagingInfo.isNull("total")) {
					// totalRecords stays -1 until a Paging header carries a total.
					totalRecords = Integer.valueOf(pagingInfo
							.getString("total"));
				}

				if (!pagingInfo.isNull("next")) {
					nextPageUrl = pagingInfo.getString("next");

					// Copies offset and per_page from the next URL. The old-path URL builder reads
					// currentOffset for the following request.
					List<NameValuePair> parameters = URLEncodedUtils.parse(
							new URI(nextPageUrl), null);
					for (NameValuePair param : parameters) {
						if (param.getName().compareTo("offset") == 0) {
							currentOffset = Integer
									.valueOf(param.getValue());
						}
						if (param.getName().compareTo("per_page") == 0) {
							querPageSize = Integer.valueOf(param.getValue());
						}
					}
				} else {
					nextPageUrl = null;
				}

			} catch (JSONException e) {
				CCLogger.error(TAG, "setupNextPageInfo", String.format(
						"Unable to parse page info for pagingHeader = %s", pagingHeader), e);
			} catch (URISyntaxException e) {
				CCLogger.error(TAG, "setupNextPageInfo", String.format(
						"Invalid parameters for nextPageUrl = %s",
						nextPageUrl), e);
			}

			if (DEBUG) {
				CCLogger.log(
						TAG,
						"setupNextPageInfo",
						String.format("totalRecords = %s nextPageUrl = %s, currentOffset = %s, querPageSize = %s",
								getTotalRecords(), nextPageUrl, currentOffset, querPageSize));
			}

			// With no next page, the newest local updated_at becomes the since date for the next
			// sync, and the paging loop stops.
			if (TextUtils.isEmpty(nextPageUrl)) {
				EventSetting
						.saveSettingValueForName(
								DateUtility
										.formatDatetimeForRESTURL(SyncObject
												.getMaxDate(
														Attendee.class,
														"updated_at",
														DateFormatterConstants.UTC_TZ,
														null)),
								"attendeesLastSyncDate");
				hasMore = false;
			}
		}
	}
}
