/*
 * Stand-in for the app's back end (the "hub"): the sample data the hub stand-in starts with —
 * two users with access tokens, and the events of the directory (past, current, upcoming,
 * preview-only, private and hidden ones, dated relative to today), each with a few sessions,
 * speakers, exhibitors, locations, attendees, home launch buttons and a sponsor banner for its
 * event database. Server-only fields of an
 * event record start with "_" (access code, event secret, users who may preview it, the guide's
 * app-lock password and its hint, an image map's floor plan: its size and tile size).
 */
package com.pelnenix.stubs.hub;

import com.pelnenix.stubs.polling.SurveyServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class HubSampleData {

    public static final String ANN_TOKEN = "token-ann";
    public static final String BOB_TOKEN = "token-bob";

    private HubSampleData() {}

    static void seed(HubData data) throws JSONException {
        data.addUser(ANN_TOKEN, new JSONObject().put("oid", "user-ann").put("first_name", "Ann")
                .put("last_name", "Archer").put("email", "ann@example.org")
                .put("social_networks", new JSONArray().put("twitter").put("facebook"))
                .put("social_accounts", new JSONObject().put("twitter", "https://twitter.example/ann").put("facebook", "https://facebook.example/ann")));
        data.addUser(BOB_TOKEN, new JSONObject().put("oid", "user-bob").put("first_name", "Bob")
                .put("last_name", "Baker").put("email", "bob@example.org")
                .put("social_networks", new JSONArray().put("linkedin").put("twitter").put("facebook")));
        // a speaker of the sample events (people row of maria@example.org) with her social accounts
        data.addUser("token-maria", new JSONObject().put("oid", "user-maria").put("first_name", "Maria")
                .put("last_name", "Santos").put("email", "maria@example.org")
                .put("social_accounts", new JSONObject().put("linkedin", "https://linkedin.example/maria")
                        .put("twitter", "https://twitter.example/maria").put("facebook", "https://facebook.example/maria")));

        data.putEvent(event("ev-harbour", "Harbour Tech Days", "harbour", -40, 2, "Lisbon", "Riverside Hall")
                .put("published", true));
        data.putEvent(event("ev-summit", "Mobile Guide Summit", "summit", -1, 3, "Porto", "Congress Centre")
                .put("published", true));
        data.putEvent(event("ev-garden", "Garden Design Fair", "garden", 30, 3, "Braga", "Exhibition Park")
                .put("published", true).put("_app_password", "tulips")
                .put("_unlock_text", "The guide's password is printed on your badge.")
                .put("_floor_plan", new JSONObject().put("width", 512).put("height", 256).put("tile_size", 256)));
        data.putEvent(event("ev-members", "Members Forum", "members", 12, 2, "Coimbra", "Old Library")
                .put("published", true).put("is_private", true)
                .put("_access_code", "FORUM24").put("_event_secret", "secret-members"));
        data.putEvent(event("ev-board", "Board Retreat", "board", 20, 2, "Faro", "Seaside Inn")
                .put("published", true).put("is_hidden", true)
                .put("_access_code", "BOARDROOM").put("_event_secret", "secret-board"));
        data.putEvent(event("ev-preview", "Robotics Expo (preview)", "robotics", 60, 2, "Aveiro", "Arena")
                .put("published", false).put("_previewers", new JSONArray().put("user-ann")));
        // lead retrieval and photo sharing at ev-summit (Ann gathers leads; the lead survey is on the survey stand-in), and its campus map
        data.event("ev-summit").getJSONArray("features").put("lead_retrieval").put("internal_sharing").put("external_sharing");
        data.event("ev-summit").put("_lead_survey", SurveyServer.LEAD_SURVEY).put("_campus", new JSONObject().put("latitude", 41.1780).put("longitude", -8.5980));
        data.userForToken(ANN_TOKEN).put("_lead_retrieval", new JSONObject().put("ev-summit", "ev-summit-srv-lead"));
    }

    private static JSONObject event(String oid, String name, String shortName, int startInDays, int days,
                                    String locality, String venue) throws JSONException {
        String now = timestamp(0);
        return new JSONObject()
                .put("oid", oid)
                .put("name", name)
                .put("short_name", shortName)
                .put("event_description", name + " in " + locality + ".")
                .put("time_zone", "Europe/Lisbon")
                .put("start_date", day(startInDays))
                .put("end_date", day(startInDays + days - 1))
                .put("locality", locality)
                .put("venue", venue)
                .put("features", new JSONArray().put("attendee_directory").put("contact_sharing"))
                .put("invite_only", false)
                .put("published", true)
                .put("is_private", false)
                .put("is_hidden", false)
                .put("cc_branding", true)
                .put("checkin_disabled", false)
                .put("rating_disabled", false)
                .put("activity_scheduling_disabled", false)
                .put("hashtags", "#" + shortName)
                .put("created_at", now)
                .put("updated_at", now)
                .put("last_update", now);
    }

    /** The rows of an event's database, by table; EventPackages keeps the columns a table has. */
    static Map<String, List<JSONObject>> eventRows(JSONObject event) throws JSONException {
        String oid = event.getString("oid");
        String start = event.getString("start_date");
        String end = event.getString("end_date");
        String now = timestamp(0);
        Map<String, List<JSONObject>> tables = new LinkedHashMap<>();

        List<JSONObject> locations = new ArrayList<>();
        String[] rooms = {"Main Hall", "Room A", "Exhibition Floor"};
        for (int i = 0; i < rooms.length; i++) {
            locations.add(row(oid + "-loc" + (i + 1), now).put("name", rooms[i]).put("location_description", rooms[i] + " of " + event.getString("venue")));
        }
        tables.put("locations", locations);

        List<JSONObject> tracks = new ArrayList<>();
        tracks.add(row(oid + "-trk1", now).put("name", "Keynotes").put("color", 0x1565C0).put("sequence_number", 1));
        tracks.add(row(oid + "-trk2", now).put("name", "Workshops").put("color", 0x2E7D32).put("sequence_number", 2));
        tables.put("tracks", tracks);

        List<JSONObject> speakers = new ArrayList<>();
        String[][] people = {{"Maria", "Santos", "Chief Architect", "Northwind"}, {"David", "Chen", "Researcher", "Contoso Labs"}, {"Ines", "Costa", "Designer", "Fabrikam"}};
        for (int i = 0; i < people.length; i++) {
            speakers.add(person(oid + "-spk" + (i + 1), now, people[i]));
        }
        tables.put("people", speakers);

        List<JSONObject> sessions = new ArrayList<>();
        String[] titles = {"Opening Keynote", "Hands-on Workshop", "Panel: What Comes Next", "Closing Session"};
        for (int i = 0; i < titles.length; i++) {
            String dayText = i < 2 ? start : end;
            String begin = dayText + " " + String.format(Locale.US, "%02d:00:00", 9 + 2 * (i % 2));
            String finish = dayText + " " + String.format(Locale.US, "%02d:00:00", 10 + 2 * (i % 2));
            sessions.add(row(oid + "-act" + (i + 1), now).put("name", titles[i])
                    .put("activity_description", titles[i] + " at " + event.getString("name") + ".")
                    .put("start_datetime", begin).put("end_datetime", finish)
                    .put("location_oid", locations.get(i % locations.size()).getString("oid"))
                    .put("location_name", locations.get(i % locations.size()).getString("name"))
                    .put("track_oid", tracks.get(i % tracks.size()).getString("oid")));
        }
        tables.put("activities", sessions);

        List<JSONObject> presenters = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            presenters.add(row(oid + "-pre" + (i + 1), now).put("activity_oid", sessions.get(i).getString("oid"))
                    .put("person_oid", speakers.get(i % speakers.size()).getString("oid"))
                    .put("role", i == 0 ? "Keynote speaker" : "Speaker").put("sequence_number", 1));
        }
        tables.put("presenters", presenters);

        List<JSONObject> exhibitors = new ArrayList<>();
        String[] companies = {"Northwind Traders", "Contoso Labs"};
        for (int i = 0; i < companies.length; i++) {
            exhibitors.add(row(oid + "-org" + (i + 1), now).put("organization_name", companies[i])
                    .put("organization_description", companies[i] + " shows its products.")
                    .put("booth", "B" + (10 + i)).put("location_oid", locations.get(2).getString("oid")));
        }
        tables.put("organizations", exhibitors);

        List<JSONObject> attendees = new ArrayList<>();
        String[][] guests = {{"Ann", "Archer", "Engineer", "Adventure Works"}, {"Bob", "Baker", "Manager", "Tailspin"}, {"Carla", "Dias", "Student", "University of Porto"}, {"Duarte", "Ramos", "Consultant", "Litware"}};
        for (int i = 0; i < guests.length; i++) {
            // as SyncRoutes serves them: generation by seed order, ident the sample user of the same email (Ann, Bob), sort index of the default order (fname)
            attendees.add(person(oid + "-att" + (i + 1), now, guests[i]).put("is_confirmed", true).put("visible", true).put("visible_on_attendee_list", true)
                    .put("generation", i + 1).put("ident", i < 2 ? "user-" + guests[i][0].toLowerCase(Locale.US) : "ident-" + oid + "-att" + (i + 1))
                    .put("sort_index", guests[i][0] + " " + guests[i][1]));
        }
        attendees.get(2).put("bio", "Studies interaction design in Porto.").put("phone_mobile", "+351 912 345 678").put("website", "https://carla.example.org");
        attendees.get(3).put("bio", "Helps retailers plan their apps.").put("phone_work", "+351 213 456 789").put("website", "https://litware.example.com");
        tables.put("attendees", attendees);

        List<JSONObject> launchItems = new ArrayList<>();
        String[][] buttons = {{"Attendees", "attendees", "nx://attendees"}, {"Notifications", "notifications", "nx://notifications"},
                {"Contacts", "contacts", "nx://contacts"}};
        for (int i = 0; i < buttons.length; i++) {
            launchItems.add(row(oid + "-lau" + (i + 1), now).put("display_name", buttons[i][0]).put("icon_name", buttons[i][1])
                    .put("url", buttons[i][2]).put("sort_index", i + 1).put("requires_login", false).put("requires_attendee", false));
        }
        tables.put("launch_items", launchItems);

        List<JSONObject> banners = new ArrayList<>();
        banners.add(row(oid + "-ban1", now).put("name", "Northwind Traders").put("caption", "Visit booth B10")
                .put("asset_path", "images/event_icon.png").put("entity_table_name", "organizations")
                .put("entity_record_oid", exhibitors.get(0).getString("oid")));
        tables.put("banners", banners);

        if (event.has("_app_password")) {
            tables.put("event_settings", Arrays.asList(
                    row(oid + "-set1", now).put("attribute_name", "eventPassword").put("attribute_value", event.getString("_app_password")),
                    row(oid + "-set2", now).put("attribute_name", "eventUnlockText").put("attribute_value", event.getString("_unlock_text"))));
        }
        List<JSONObject> hashtagSettings = new ArrayList<>(tables.containsKey("event_settings") ? tables.get("event_settings") : new ArrayList<JSONObject>());
        hashtagSettings.add(row(oid + "-set-hashtags", now).put("attribute_name", "hashtags").put("attribute_value", event.getString("hashtags")));
        tables.put("event_settings", hashtagSettings);
        JSONObject plan = event.optJSONObject("_floor_plan");
        if (plan != null) {
            tables.put("maps", Arrays.asList(row(oid + "-map1", now).put("name", "Floor plan").put("map_type", "image")
                    .put("asset_path", EventPackages.FLOOR_PLAN).put("sequence_number", 1)));
            List<JSONObject> settings = new ArrayList<>();
            for (String name : new String[]{"width", "height", "tile_size"}) {
                settings.add(row(oid + "-map1-" + name, now).put("map_oid", oid + "-map1").put("name", name).put("value", plan.getInt(name)));
            }
            tables.put("map_settings", settings);
        }
        if (event.has("_lead_survey")) {
            tables.computeIfAbsent("surveys", k -> new ArrayList<>()).add(row(oid + "-srv-lead", now).put("name", "Lead survey")
                    .put("zenlavo_survey_id", event.getLong("_lead_survey")).put("survey_type", "SURVEY").put("published", true));
        }
        JSONObject campus = event.optJSONObject("_campus");
        if (campus != null) {
            tables.computeIfAbsent("maps", k -> new ArrayList<>()).add(row(oid + "-map-campus", now).put("name", "Campus").put("map_type", "geo").put("sequence_number", 1));
            for (int i = 0; i < locations.size(); i++) {
                locations.get(i).put("map_oid", oid + "-map-campus").put("latitude", campus.getDouble("latitude") + 0.001 * i)
                        .put("longitude", campus.getDouble("longitude") + 0.001 * i);
            }
        }

        // The guide's lists: session tags, a subsession, a page, list templates (tracks -> sessions, speakers,
        // sessions by tag), a custom list with launch buttons for them, and the event's Twitter query.
        speakers.get(1).put("bio", "David researches offline-first sync for mobile apps.");
        List<JSONObject> tags = new ArrayList<>();
        tags.add(row(oid + "-tag1", now).put("name", "Mobile").put("tag_type", "topic"));
        tags.add(row(oid + "-tag2", now).put("name", "Design").put("tag_type", "topic"));
        tables.put("tags", tags);
        List<JSONObject> taggings = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            taggings.add(row(oid + "-tgg" + (i + 1), now).put("entity_table_name", "activities")
                    .put("entity_record_oid", sessions.get(i).getString("oid")).put("tag_oid", tags.get(i / 2).getString("oid")));
        }
        tables.put("taggings", taggings);
        sessions.add(row(oid + "-sub1", now).put("name", "Keynote Q&A").put("activity_description", "Questions to the keynote speaker.")
                .put("start_datetime", start + " 10:00:00").put("end_datetime", start + " 10:30:00")
                .put("location_oid", locations.get(0).getString("oid")).put("location_name", locations.get(0).getString("name"))
                .put("track_oid", tracks.get(0).getString("oid")).put("parent_activity_oid", sessions.get(0).getString("oid")));
        List<JSONObject> pages = new ArrayList<>();
        pages.add(row(oid + "-pag1", now).put("name", "Venue guide")
                .put("page_content", "The cloakroom is next to the north entrance of the " + event.getString("venue") + "."));
        tables.put("pages", pages);
        String sessionRows = "SELECT a.oid, a.name AS title, a.location_name AS subtitle FROM activities a ";
        String[][] templates = {
                {"tracks", "1", "tracks", "Tracks", "'SELECT oid, name AS title FROM tracks ORDER BY sequence_number'"},
                {"tracks", "2", "activities", "Sessions", "({sql: '" + sessionRows
                        + "WHERE a.track_oid = ? AND a.parent_activity_oid IS NULL ORDER BY a.start_datetime', args: [params.parent_oid]})"},
                {"speakers", "1", "people", "Speakers", "'SELECT oid, display_name AS title, organization_name AS subtitle, "
                        + "upper(substr(last_name, 1, 1)) AS section FROM people ORDER BY last_name, first_name'"},
                {"ActivitiesByTag", "1", "activities", "Sessions", "({sql: '" + sessionRows + "JOIN taggings t ON t.entity_record_oid = a.oid "
                        + "AND t.entity_table_name = \\'activities\\' WHERE t.tag_oid = ? ORDER BY a.name', args: [params.tag_oid]})"}};
        List<JSONObject> listTemplates = new ArrayList<>();
        for (int i = 0; i < templates.length; i++) {
            listTemplates.add(row(oid + "-lst" + (i + 1), now).put("list_name", templates[i][0]).put("list_level", Integer.parseInt(templates[i][1]))
                    .put("entity_table_name", templates[i][2]).put("title", templates[i][3]).put("query", templates[i][4]));
        }
        tables.put("list_templates", listTemplates);
        String[][] info = {{"Venue guide", "nx://detail?tableName=pages&oid=" + oid + "-pag1"}, {"Sessions by track", "nx://list?listName=tracks"},
                {"Twitter", "nx://twitter"}};
        List<JSONObject> customItems = new ArrayList<>();
        for (int i = 0; i < info.length; i++) {
            customItems.add(row(oid + "-cli" + (i + 1), now).put("list_name", "info").put("list_item_name", info[i][0])
                    .put("url", info[i][1]).put("sort_index", i + 1));
        }
        tables.put("custom_list_items", customItems);
        String[][] listButtons = {{"Sessions", "sessions", "nx://multilevelList?listName=tracks"},
                {"Speakers", "speakers", "nx://listWithSearch?listName=speakers"}, {"Info", "info", "nx://customList?listName=info&title=Info"}};
        for (String[] button : listButtons) {
            launchItems.add(row(oid + "-lau" + (launchItems.size() + 1), now).put("display_name", button[0]).put("icon_name", button[1])
                    .put("url", button[2]).put("sort_index", launchItems.size() + 1).put("requires_login", false).put("requires_attendee", false));
        }
        List<JSONObject> eventSettings = new ArrayList<>(tables.containsKey("event_settings") ? tables.get("event_settings") : new ArrayList<JSONObject>());
        eventSettings.add(row(oid + "-set-twitter", now).put("attribute_name", "default_inbound_twitter_query").put("attribute_value", "#" + event.getString("short_name")));
        tables.put("event_settings", eventSettings);
        return tables;
    }

    /**
     * The user-aggregate items (by user oid, then plural) an event starts with: in ev-summit Ann's
     * schedule holds the two sessions of the last day, and Bob's appointment "Partner meeting" on
     * that day, with two invitees, Ann (not answered yet) and Carla, who has accepted; the
     * organizer and Ann both hold the appointment.
     */
    static Map<String, Map<String, List<JSONObject>>> userItems(JSONObject event) throws JSONException {
        Map<String, Map<String, List<JSONObject>>> users = new LinkedHashMap<>();
        String oid = event.getString("oid");
        if (!"ev-summit".equals(oid)) {
            return users;
        }
        String now = timestamp(0);
        for (String user : new String[]{"user-bob", "user-ann"}) {
            Map<String, List<JSONObject>> items = new LinkedHashMap<>();
            List<JSONObject> schedule = new ArrayList<>();
            schedule.add(row(oid + "-sch1", now).put("name", "Partner meeting")
                    .put("start_datetime", event.getString("end_date") + " 14:00:00")
                    .put("end_datetime", event.getString("end_date") + " 15:00:00")
                    .put("location", "Meeting point B").put("note", "Next year's plans").put("organizer", "user-bob")
                    .put("is_editable", false));
            if ("user-ann".equals(user)) {
                schedule.add(row(oid + "-sch2", now).put("activity_oid", oid + "-act3"));
                schedule.add(row(oid + "-sch3", now).put("activity_oid", oid + "-act4"));
            }
            items.put("schedule_items", schedule);
            items.put("schedule_item_invitees", Arrays.asList(
                    row(oid + "-inv1", now).put("schedule_item_oid", oid + "-sch1").put("ident", "user-ann").put("state", "pending"),
                    row(oid + "-inv2", now).put("schedule_item_oid", oid + "-sch1").put("ident", "ident-" + oid + "-att3").put("state", "accepted")));
            users.put(user, items);
        }
        return users;
    }

    private static JSONObject row(String oid, String now) throws JSONException {
        return new JSONObject().put("oid", oid).put("created_at", now).put("updated_at", now).put("updated_by", "S");
    }

    private static JSONObject person(String oid, String now, String[] p) throws JSONException {
        return row(oid, now).put("first_name", p[0]).put("last_name", p[1]).put("display_name", p[0] + " " + p[1])
                .put("job_title", p[2]).put("organization_name", p[3]).put("is_public", true)
                .put("display_email", p[0].toLowerCase(Locale.US) + "@example.org");
    }

    /** The theme of an event (the form Theme / ResourceProxy read: theme.colors.*.rgb as "r,g,b", theme.images). */
    static JSONObject theme(JSONObject event) throws JSONException {
        int hash = Math.abs(event.getString("oid").hashCode());
        String accent = String.format(Locale.US, "%d,%d,%d", 40 + hash % 120, 60 + (hash / 7) % 120, 90 + (hash / 13) % 120);
        JSONObject colors = new JSONObject()
                .put("nav_bar_background", new JSONObject().put("rgb", accent))
                .put("nav_bar_text", new JSONObject().put("rgb", "255,255,255"))
                .put("event_icons_tint", new JSONObject().put("rgb", accent))
                .put("app_background_color", new JSONObject().put("rgb", "245,245,245"))
                .put("survey_header_background", new JSONObject().put("rgb", accent))
                .put("survey_header_title", new JSONObject().put("rgb", "255,255,255"));
        JSONObject images = new JSONObject()
                .put("background_texture_general", new JSONObject().put("custom", false));
        return new JSONObject().put("theme", new JSONObject()
                .put("event_oid", event.getString("oid"))
                .put("name", event.getString("name"))
                .put("colors", colors)
                .put("images", images));
    }

    static String day(int offsetDays) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.add(Calendar.DAY_OF_MONTH, offsetDays);
        return f.format(c.getTime());
    }

    static String timestamp(int offsetDays) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.add(Calendar.DAY_OF_MONTH, offsetDays);
        return f.format(c.getTime());
    }
}
