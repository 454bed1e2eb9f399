/*
 * Stand-in for greenDAO's de.greenrobot.dao.DbUtils: the served greenDAO takes an android
 * SQLiteDatabase, while the app passes its own SQLiteDatabaseHolder. Only executeSqlScript, the
 * member the app calls, is here.
 */
package de.greenrobot.dao;

import android.content.Context;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {

    /**
     * Runs the SQL statements of an asset file (separated by ";" at a line end; "--" comment lines
     * are skipped), inside one transaction when asked; a failing statement rolls the transaction
     * back and its exception is passed on. Returns the number of statements run.
     */
    public static int executeSqlScript(Context context, SQLiteDatabaseHolder db, String assetFilename, boolean transactional) throws IOException {
        List<String> statements = splitSqlScript(readAsset(context, assetFilename));
        if (transactional) {
            db.beginTransaction();
        }
        try {
            for (String statement : statements) {
                db.execSQL(statement);
            }
            if (transactional) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (transactional) {
                db.endTransaction();
            }
        }
        return statements.size();
    }

    private static String readAsset(Context context, String assetFilename) throws IOException {
        InputStream in = context.getAssets().open(assetFilename);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static List<String> splitSqlScript(String script) {
        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            current.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                String statement = current.toString().trim();
                statements.add(statement.substring(0, statement.length() - 1));
                current.setLength(0);
            }
        }
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }
}
