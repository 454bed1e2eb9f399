/*
 * Stand-in for the SQLCipher library (net.sqlcipher, android-database-sqlcipher <= 4.5.3): the
 * served AAR needs native libraries and cannot open a database on the JVM. This stand-in hands
 * every call to android.database.sqlite; any passphrase is accepted and files are not encrypted.
 */
package net.sqlcipher.database;

/** The database file could not be read or written. */
public class SQLiteDiskIOException extends SQLiteException {

    public SQLiteDiskIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
