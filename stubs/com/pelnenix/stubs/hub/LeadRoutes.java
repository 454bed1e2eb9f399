/*
 * Stand-in for the app's back end (the "hub"): lead retrieval. A user who gathers leads at an
 * event (sample data: the user's "_lead_retrieval", event oid → the oid of the event's lead
 * survey) gets in that event's profile a lead_submit_url on this hub and the lead survey's oid.
 * POST <lead_submit_url> {"lead":{"oid","scanned_at","raw_data"}} keeps the lead (one per oid:
 * an upload sent again replaces it) and answers it back; leads() tells what a gatherer sent.
 */
package com.pelnenix.stubs.hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LeadRoutes implements HubRoute {

    private HubServer hub;
    /** "eventOid/userOid" → lead oid → lead */
    private final Map<String, Map<String, JSONObject>> leads = new LinkedHashMap<>();

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        hub.route("POST", "api/v3/events/{event}/lead_gatherers/{user}/leads", this::postLead);
    }

    /** Adds the lead fields to the profiles (from SyncRoutes' user record) of events where the user gathers leads. */
    void addLeadFields(JSONObject user, JSONArray profiles) throws JSONException {
        JSONObject gathering = user.optJSONObject("_lead_retrieval");
        for (int i = 0; gathering != null && i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            String eventOid = profile.getString("event_oid");
            if (gathering.has(eventOid)) {
                profile.put("lead_submit_url", hub.url("api/v3/events/" + eventOid + "/lead_gatherers/" + user.getString("oid") + "/leads"))
                        .put("lead_retrieval_survey_oid", gathering.getString(eventOid));
            }
        }
    }

    private synchronized HubResponse postLead(HubRequest r) throws Exception {
        String eventOid = r.param("event");
        hub.data().requireEvent(eventOid);
        boolean gatherer = false;
        for (JSONObject user : hub.data().users()) {
            JSONObject gathering = user.optJSONObject("_lead_retrieval");
            gatherer |= user.getString("oid").equals(r.param("user")) && gathering != null && gathering.has(eventOid);
        }
        if (!gatherer) {
            throw new HubException(404, "no lead gatherer " + r.param("user") + " at " + eventOid);
        }
        JSONObject lead = r.json().optJSONObject("lead");
        if (lead == null || lead.optString("oid").isEmpty() || !lead.has("raw_data") || lead.optString("scanned_at").isEmpty()) {
            throw new HubException(422, "lead needs oid, scanned_at and raw_data");
        }
        leads.computeIfAbsent(eventOid + "/" + r.param("user"), k -> new LinkedHashMap<>()).put(lead.getString("oid"), lead);
        return HubResponse.json(201, new JSONObject().put("lead", lead));
    }

    /** The leads a user sent for an event, in the order they first came. */
    public synchronized List<JSONObject> leads(String eventOid, String userOid) {
        Map<String, JSONObject> sent = leads.get(eventOid + "/" + userOid);
        return sent == null ? new ArrayList<>() : new ArrayList<>(sent.values());
    }
}
