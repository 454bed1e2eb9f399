package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds event databases the way the hub serves them: from the schema script stubs/schema/event.sql. */
public final class EventDatabases {

    private EventDatabases() {
    }

    /** Creates the database file of the event (where the app looks for it) and returns its path. */
    public static File create(String eventOid) throws Exception {
        File file = new File(DatabaseHelper.getEventDBFullPathForOid(eventOid));
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            for (String statement : statements()) {
                db.execSQL(statement);
            }
        } finally {
            db.close();
        }
        return file;
    }

    static List<String> statements() throws Exception {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : new String(Files.readAllBytes(Paths.get("stubs/schema/event.sql")), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty() || line.trim().startsWith("--")) {
                continue;
            }
            current.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                statements.add(current.toString());
                current.setLength(0);
            }
        }
        return statements;
    }

    /** A downloaded event of the app database (time zone UTC, today within its dates). */
    public static Event downloadedEvent(String eventOid, String name) {
        Event event = new Event();
        event.setOid(eventOid);
        event.setName(name);
        event.setTimeZone("UTC");
        event.setStartDate(new java.util.Date());
        event.setEndDate(new java.util.Date());
        event.put("published", true);
        event.put("is_hidden", false);
        event.put("is_downloaded", true);
        event.setFeatures(Arrays.asList("surveys", "messaging"));
        event.save();
        return event;
    }

    /** The rows of a table read straight from a database file. */
    public static long count(File db, String table) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(database, table);
        } finally {
            database.close();
        }
    }

    static File appDatabase() {
        return ApplicationDelegate.getContext().getDatabasePath("app.db");
    }
}
