package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * A contact of the user: a shared or received profile (status of the request, and whether the
 * user shared it or received it), or a card scanned from a MECARD QR code (source "scan").
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends ContactablePerson {

    public enum Status {
        requested,
        accepted,
        ignored,
        pending
    }

    public enum SharedOrReceived {
        shared,
        received
    }

    static final String SOURCE_SCAN = "scan";

    public Contact() {
        super();
    }

    public Contact(ContentValues contentValues) {
        initialize(contentValues);
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("is_linkedin_connection", Boolean.class);
        toReturn.put("status", String.class);
        toReturn.put("shared_or_received", String.class);
        toReturn.put("source", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getStatus() {
        return getAsString("status");
    }

    /** The status as its enum, null when unset or unknown. */
    public Status getStatusEnum() {
        String status = getStatus();
        if (status != null) {
            for (Status value : Status.values()) {
                if (value.name().equals(status)) {
                    return value;
                }
            }
        }
        return null;
    }

    public void setStatus(Status status) {
        put("status", status == null ? null : status.name());
    }

    public String getSharedOrReceived() {
        return getAsString("shared_or_received");
    }

    public void setSharedOrReceived(SharedOrReceived sharedOrReceived) {
        put("shared_or_received", sharedOrReceived == null ? null : sharedOrReceived.name());
    }

    public String getSource() {
        return getAsString("source");
    }

    public void setSource(String source) {
        put("source", source);
    }

    public boolean isScannedContact() {
        return SOURCE_SCAN.equals(getSource());
    }

    /** Sets the status and saves the contact. */
    public long saveWithStatus(Status status) {
        setStatus(status);
        return save();
    }

    /**
     * A contact from the hub: the person fields (public_attributes with a nested address) plus
     * "status" and "shared_or_received" when given. Null for no object.
     */
    public static Contact fromJSON(JSONObject contactJSON) {
        if (contactJSON == null || JSONObject.NULL.equals(contactJSON)) {
            return null;
        }
        ContentValues values = jsonToContentValues(contactJSON);
        String status = contactJSON.optString("status", null);
        if (status != null && !"null".equals(status)) {
            values.put("status", status);
        }
        String sharedOrReceived = contactJSON.optString("shared_or_received", null);
        if (sharedOrReceived != null && !"null".equals(sharedOrReceived)) {
            values.put("shared_or_received", sharedOrReceived);
        }
        return new Contact(values);
    }

    /**
     * A contact from the text of a MECARD QR code, for example
     * "MECARD:N:Doe,Jane;TEL:555;EMAIL:jane@x.org;ORG:Acme;TITLE:CTO;ADR:1 Main St;URL:x.org;;".
     * Fields are "KEY:value" separated by ";" ("\;" and "\:" stand for the characters). N is
     * "last,first". The contact is marked as scanned; null when the text is no MECARD.
     */
    public static Contact fromMecard(String mecard) {
        if (mecard == null || !mecard.startsWith("MECARD:")) {
            return null;
        }
        Contact contact = new Contact();
        contact.setSource(SOURCE_SCAN);
        contact.setIsPublic(true);
        String body = mecard.substring("MECARD:".length());
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                field.append(body.charAt(++i));
            } else if (c == ';') {
                contact.applyMecardField(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        contact.applyMecardField(field.toString());
        contact.setDisplayName(generateDisplayName(contact.getFirstName(), contact.getLastName(), null));
        return contact;
    }

    private void applyMecardField(String field) {
        int colon = field.indexOf(':');
        if (colon <= 0) {
            return;
        }
        String key = field.substring(0, colon).trim().toUpperCase(java.util.Locale.US);
        String value = field.substring(colon + 1).trim();
        if (value.length() == 0) {
            return;
        }
        if ("N".equals(key)) {
            int comma = value.indexOf(',');
            if (comma >= 0) {
                setLastName(value.substring(0, comma).trim());
                setFirstName(value.substring(comma + 1).trim());
            } else {
                setLastName(value);
            }
        } else if ("TEL".equals(key)) {
            if (getPhoneWork() == null) {
                setPhoneWork(value);
            } else if (getPhoneMobile() == null) {
                setPhoneMobile(value);
            } else {
                setPhoneOther(value);
            }
        } else if ("EMAIL".equals(key)) {
            setDisplayEmail(value);
        } else if ("ORG".equals(key)) {
            setOrganizationName(value);
        } else if ("TITLE".equals(key)) {
            setJobTitle(value);
        } else if ("ADR".equals(key)) {
            setAddress(value);
        } else if ("URL".equals(key)) {
            if (getWebsite() == null) {
                setWebsite(value);
            } else {
                setWebsite2(value);
            }
        } else if ("NOTE".equals(key)) {
            setBio(value);
        }
    }
}
