/*
 * Stand-in for the app's back end (the "hub"): the photo endpoints of the hub stand-in — users'
 * photos of an event's items, in the hub's three steps: POST <api_url>photos reserves a photo
 * ({"photo": {caption, entity_type, entity_oid}}, the user's access_token) and answers with its
 * oid, the upload form (a multipart POST to photo_uploads with the form's "key" and the image
 * under "file") and the finish form (PUT <api_url>photos/<oid>/finish); the finished photo is
 * served under photo_uploads/<key> and its thumbnail (a JPEG, also for HEAD) under
 * photo_uploads/thumb/<key>.
 * GET <api_url>gallery/<entityOid> answers {"photos": [...]}: the finished photos of that item.
 */
package com.pelnenix.stubs.hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PhotoRoutes implements HubRoute {

    private HubServer hub;
    /** photo oid → {oid, event_oid, user_oid, caption, entity_type, entity_oid, key, finished, created_at, updated_at} */
    private final Map<String, JSONObject> photos = new LinkedHashMap<>();
    /** upload key → the uploaded image */
    private final Map<String, byte[]> images = new LinkedHashMap<>();

    @Override
    public void register(HubServer hub) {
        this.hub = hub;
        hub.route("POST", "api/v3/events/{oid}/photos", this::reserve);
        hub.route("POST", "photo_uploads", this::upload);
        hub.route("PUT", "api/v3/events/{oid}/photos/{photo}/finish", this::finish);
        for (String method : new String[]{"GET", "HEAD"}) {
            hub.route(method, "photo_uploads/{key}", r -> image(r.param("key")));
            hub.route(method, "photo_uploads/thumb/{key}", r -> image(r.param("key")));
        }
        hub.route("GET", "api/v3/events/{oid}/gallery/{entity}", this::gallery);
    }

    /** The photos kept for an event (finished or not), in the order they were reserved. */
    public synchronized List<JSONObject> photos(String eventOid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject photo : photos.values()) {
            if (photo.optString("event_oid").equals(eventOid)) {
                list.add(photo);
            }
        }
        return list;
    }

    /** The image uploaded for a photo, or null. */
    public synchronized byte[] image(JSONObject photo) {
        return images.get(photo.optString("key"));
    }

    private HubResponse reserve(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONObject event = hub.data().requireEvent(r.param("oid"));
        JSONObject asked = r.json().optJSONObject("photo");
        if (asked == null || asked.optString("entity_oid").isEmpty() || asked.optString("entity_type").isEmpty()) {
            throw new HubException(422, "a photo needs its entity_type and entity_oid");
        }
        String oid = "photo-" + UUID.randomUUID();
        String now = HubSampleData.timestamp(0);
        JSONObject photo = new JSONObject().put("oid", oid).put("event_oid", event.getString("oid"))
                .put("user_oid", user.getString("oid")).put("caption", asked.optString("caption", ""))
                .put("entity_type", asked.getString("entity_type")).put("entity_oid", asked.getString("entity_oid"))
                .put("key", oid + ".jpg").put("finished", false).put("created_at", now).put("updated_at", now);
        synchronized (this) {
            photos.put(oid, photo);
        }
        return HubResponse.ok(new JSONObject().put("photo", new JSONObject().put("oid", oid))
                .put("_upload_form", new JSONObject().put("target", hub.url("photo_uploads")).put("file_param", "file")
                        .put("params", new JSONObject().put("key", photo.getString("key"))))
                .put("_finish_form", new JSONObject().put("target", hub.url(r.path() + "/" + oid + "/finish"))));
    }

    private HubResponse upload(HubRequest r) throws Exception {
        byte[] key = AccountRoutes.filePart(r, "key");
        byte[] file = AccountRoutes.filePart(r, "file");
        String name = key == null ? "" : new String(key, StandardCharsets.UTF_8);
        synchronized (this) {
            if (photoWithKey(name) == null) {
                throw new HubException(403, "no photo reserved for key " + name);
            }
            if (file == null || file.length == 0) {
                throw new HubException(400, "no file");
            }
            images.put(name, file);
        }
        return HubResponse.ok(new JSONObject().put("key", name));
    }

    private HubResponse finish(HubRequest r) throws Exception {
        JSONObject user = hub.data().requireUser(r);
        JSONObject photo = ownPhoto(r, user);
        JSONObject body = r.json();
        synchronized (this) {
            if (!images.containsKey(photo.getString("key"))) {
                throw new HubException(409, "nothing uploaded for photo " + photo.getString("oid"));
            }
            JSONObject given = body.optJSONObject("photo");
            if (given != null && given.has("caption")) {
                photo.put("caption", given.getString("caption"));
            }
            photo.put("finished", true).put("updated_at", HubSampleData.timestamp(0));
            return HubResponse.ok(new JSONObject().put("photo", served(photo)));
        }
    }

    private HubResponse gallery(HubRequest r) throws Exception {
        hub.data().requireEvent(r.param("oid"));
        JSONArray list = new JSONArray();
        for (JSONObject photo : photos(r.param("oid"))) {
            synchronized (this) {
                if (photo.optBoolean("finished") && photo.optString("entity_oid").equals(r.param("entity"))) {
                    list.put(served(photo));
                }
            }
        }
        return HubResponse.ok(new JSONObject().put("photos", list));
    }

    private synchronized HubResponse image(String key) throws HubException {
        JSONObject photo = photoWithKey(key);
        if (photo == null || !photo.optBoolean("finished")) {
            throw new HubException(404, "no photo " + key);
        }
        return new HubResponse(200, "image/jpeg", images.get(key));
    }

    private synchronized JSONObject ownPhoto(HubRequest r, JSONObject user) throws Exception {
        JSONObject photo = photos.get(r.param("photo"));
        if (photo == null || !photo.getString("event_oid").equals(r.param("oid"))) {
            throw new HubException(404, "no photo " + r.param("photo"));
        }
        if (!photo.getString("user_oid").equals(user.getString("oid"))) {
            throw new HubException(403, "not your photo");
        }
        return photo;
    }

    private JSONObject photoWithKey(String key) {
        for (JSONObject photo : photos.values()) {
            if (photo.optString("key").equals(key)) {
                return photo;
            }
        }
        return null;
    }

    /** A photo as the app reads it (the gallery's and the finish form's answer). */
    private JSONObject served(JSONObject photo) throws Exception {
        String key = photo.getString("key");
        return new JSONObject().put("oid", photo.getString("oid")).put("caption", photo.optString("caption"))
                .put("entity_type", photo.getString("entity_type")).put("entity_oid", photo.getString("entity_oid"))
                .put("user_oid", photo.getString("user_oid"))
                .put("asset_url", hub.url("photo_uploads/" + key)).put("asset_path", "user_photos/" + key)
                .put("asset_thumb_url", hub.url("photo_uploads/thumb/" + key)).put("asset_thumb_path", "user_photos/thumb/" + key)
                .put("created_at", photo.getString("created_at")).put("updated_at", photo.getString("updated_at"));
    }
}
