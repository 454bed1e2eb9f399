/*
 * Stand-in for the SQLCipher library (net.sqlcipher, android-database-sqlcipher <= 4.5.3): the
 * served AAR needs native libraries and cannot open a database on the JVM. This stand-in hands
 * every call to android.database.sqlite; any passphrase is accepted and files are not encrypted.
 */
package net.sqlcipher;

import android.content.ContentValues;

/** Cursor helpers of SQLCipher. */
public class DatabaseUtils {

    /** Copies the cursor's current row into values, each column under its name. */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
    }
}
