/*
 * Stand-in for the app's back end (the "hub"): the people endpoints of an event,
 * acting on the attendee rows and contacts SyncRoutes keeps. PUT <api_url>attendees/me/hide|unhide
 * shows or hides the signed-in user's attendee row on the list (the next attendee sync carries it)
 * and answers the row as {"attendee": {...}}; POST <api_url>contacts/share/<attendee oid> shares the
 * user's contact with that attendee: the user's own contact is accepted (a public attendee) or
 * requested (a private one), and the attendee's hub user (same e-mail) gets a pending request from
 * the user's attendee row; PUT <api_url>contacts/accept/<oid> and contacts/ignore/<oid> answer such a
 * request (accepting also confirms the sharer's requested contact). Each answers the changed
 * contact as {"contact": {...}}.
 */
package com.pelnenix.stubs.hub;

import org.json.JSONException;
import org.json.JSONObject;

public final class PeopleRoutes implements HubRoute {

    private HubServer hub;

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        hub.route("PUT", SyncRoutes.EVENT_API + "/attendees/me/{visibility}", this::showOrHide);
        hub.route("POST", SyncRoutes.EVENT_API + "/contacts/share/{oid}", this::share);
        hub.route("PUT", SyncRoutes.EVENT_API + "/contacts/accept/{oid}", r -> answer(r, "accepted"));
        hub.route("PUT", SyncRoutes.EVENT_API + "/contacts/ignore/{oid}", r -> answer(r, "ignored"));
    }

    private HubResponse showOrHide(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        String visibility = r.param("visibility");
        if (!"hide".equals(visibility) && !"unhide".equals(visibility)) {
            throw new HubException(404, "no route for attendees/me/" + visibility);
        }
        SyncRoutes sync = hub.group(SyncRoutes.class);
        String eventOid = r.param("event");
        synchronized (sync) {
            JSONObject mine = attendeeOf(eventOid, user);
            if (mine == null) {
                throw new HubException(422, user.getString("oid") + " is not on the attendee list of " + eventOid);
            }
            boolean visible = "unhide".equals(visibility);
            JSONObject row = new JSONObject(mine.toString()).put("visible", visible).put("visible_on_attendee_list", visible);
            sync.changeRow(eventOid, "attendees", row);
            JSONObject attendee = new JSONObject().put("oid", row.getString("oid")).put("ident", user.getString("oid"))
                    .put("display_name", row.optString("display_name")).put("is_public", row.optBoolean("is_public", true))
                    .put("is_confirmed", row.optBoolean("is_confirmed", true)).put("visible_on_attendee_list", visible)
                    .put("public_attributes", attributes(row));
            return HubResponse.ok(new JSONObject().put("attendee", attendee));
        }
    }

    private HubResponse share(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        SyncRoutes sync = hub.group(SyncRoutes.class);
        String eventOid = r.param("event");
        synchronized (sync) {
            JSONObject target = sync.rows(eventOid, "attendees").get(r.param("oid"));
            if (target == null) {
                throw new HubException(404, "no attendee " + r.param("oid"));
            }
            boolean open = target.optBoolean("is_public", true);
            JSONObject shared = contact(target, open ? "accepted" : "requested", "shared");
            sync.putContact(eventOid, user.getString("oid"), shared);
            JSONObject other = userOf(target);
            JSONObject mine = attendeeOf(eventOid, user);
            if (other != null && mine != null) {
                sync.putContact(eventOid, other.getString("oid"), contact(mine, "pending", "received"));
            }
            return HubResponse.json(201, new JSONObject().put("contact", shared));
        }
    }

    private HubResponse answer(HubRequest r, String status) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        SyncRoutes sync = hub.group(SyncRoutes.class);
        String eventOid = r.param("event");
        synchronized (sync) {
            JSONObject request = sync.contacts(eventOid, user.getString("oid")).get(r.param("oid"));
            if (request == null) {
                throw new HubException(404, "no contact request " + r.param("oid"));
            }
            request.put("status", status);
            sync.putContact(eventOid, user.getString("oid"), request);
            JSONObject sharer = userOf(sync.rows(eventOid, "attendees").get(r.param("oid")));
            JSONObject mine = attendeeOf(eventOid, user);
            if ("accepted".equals(status) && sharer != null && mine != null) {
                JSONObject theirs = sync.contacts(eventOid, sharer.getString("oid")).get(mine.getString("oid"));
                if (theirs != null && "requested".equals(theirs.optString("status"))) {
                    sync.putContact(eventOid, sharer.getString("oid"), theirs.put("status", "accepted"));
                }
            }
            return HubResponse.ok(new JSONObject().put("contact", request));
        }
    }

    /** The user's attendee row at the event (same e-mail), or null. */
    private JSONObject attendeeOf(String eventOid, JSONObject user) throws Exception {
        for (JSONObject row : hub.group(SyncRoutes.class).rows(eventOid, "attendees").values()) {
            if (user.optString("email").equalsIgnoreCase(row.optString("display_email"))) {
                return row;
            }
        }
        return null;
    }

    /** The hub user an attendee row belongs to (same e-mail), or null. */
    private JSONObject userOf(JSONObject attendee) {
        for (JSONObject user : hub.data().users()) {
            if (attendee != null && user.optString("email").equalsIgnoreCase(attendee.optString("display_email"))) {
                return user;
            }
        }
        return null;
    }

    /** A contact as the contacts list sends it: the attendee's oid and public attributes, and the request's state. */
    private static JSONObject contact(JSONObject attendee, String status, String sharedOrReceived) throws JSONException {
        return new JSONObject().put("oid", attendee.getString("oid")).put("display_name", attendee.optString("display_name"))
                .put("is_public", attendee.optBoolean("is_public", true)).put("status", status)
                .put("shared_or_received", sharedOrReceived).put("public_attributes", attributes(attendee));
    }

    private static JSONObject attributes(JSONObject row) throws JSONException {
        JSONObject attributes = new JSONObject();
        for (String key : new String[]{"first_name", "last_name", "display_email", "job_title", "organization_name", "bio", "phone_work", "website"}) {
            attributes.putOpt(key, row.opt(key));
        }
        return attributes;
    }
}
