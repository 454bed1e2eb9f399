/*
 * Holds one scanned code with its event, submit URL, oid, scan time and upload time, and builds
 * the JSON body that posts it as a lead. The seven-argument constructor restores every field,
 * including the local id and both times. The four-argument one sets only the code, event, URL and
 * oid, and leaves the id and both times at zero. Upload state is judged from uploadedAt alone.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Scan {

    private static final String TAG = Scan.class.getSimpleName();

    /**
     * One formatter is shared by all scans. The static block sets it to UTC so that the literal Z
     * suffix matches the time it prints.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private long id;
    private String rawCode;
    private long scannedAt;
    private long uploadedAt;
    private String eventOid;
    private String submitUrl;
    private String oid;

    public Scan(String rawCode, String eventOid, String submitUrl, String oid) {
        this.rawCode = rawCode;
        this.eventOid = eventOid;
        this.submitUrl = submitUrl;
        this.oid = oid;
    }

    public Scan(long id, String rawCode, long scannedAt, long uploadedAt, String eventOid, String submitUrl, String oid) {
        this.id = id;
        this.rawCode = rawCode;
        this.scannedAt = scannedAt;
        this.uploadedAt = uploadedAt;
        this.eventOid = eventOid;
        this.submitUrl = submitUrl;
        this.oid = oid;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // super.toString is Object's form, the class name and hash, followed by the fields in
        // brackets.
        builder.append(super.toString()).append("(");
        builder.append("id=").append(id).append(", ");
        builder.append("rawCode=").append(rawCode).append(", ");
        builder.append("scannnedAt=").append(scannedAt).append(", ");
        builder.append("uploadedAt=").append(uploadedAt).append(", ");
        builder.append("eventOid=").append(eventOid).append(", ");
        builder.append("submitUrl=").append(submitUrl).append(", ");
        builder.append("oid=").append(oid).append(")");
        return builder.toString();
    }

    public JSONObject getLeadRequestJson() {
        JSONObject lead = new JSONObject();

        try {
            JSONObject inner = new JSONObject();
            inner.put("oid", getOid());
            // scannedAt is read as milliseconds since the epoch. A scan built by the four-argument
            // constructor keeps zero here and prints the epoch itself.
            inner.put("scanned_at", dateFormat.format(new Date(getScannedAt())));
            inner.put("raw_data", getRawCode());
            lead.put("lead", inner);
        } catch (JSONException e) {
            // On a JSON failure the error is logged and the outer object, possibly still empty, is
            // returned anyway.
            CCLogger.error(TAG, "getLeadRequestJson", "failed to generate lead request post", e);
        }

        return lead;
    }

    // Property-based methods

    public boolean isUploaded() {
        // Zero, the default after the four-argument constructor, counts as not uploaded;
        // setUploadedAt with a positive time marks the scan uploaded.
        return getUploadedAt() > 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRawCode() {
        return rawCode;
    }

    public long getScannedAt() {
        return scannedAt;
    }

    public long getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(long uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public String getOid() {
        return oid;
    }

}
