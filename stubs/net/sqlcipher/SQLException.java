/*
 * Stand-in for the SQLCipher library (net.sqlcipher, android-database-sqlcipher <= 4.5.3): the
 * served AAR needs native libraries and cannot open a database on the JVM. This stand-in hands
 * every call to android.database.sqlite; any passphrase is accepted and files are not encrypted.
 */
package net.sqlcipher;

/** Base of SQLCipher's database errors (not related to android.database.SQLException). */
public class SQLException extends RuntimeException {

    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
