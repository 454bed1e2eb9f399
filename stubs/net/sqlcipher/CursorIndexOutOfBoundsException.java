/*
 * Stand-in for the SQLCipher library (net.sqlcipher, android-database-sqlcipher <= 4.5.3): the
 * served AAR needs native libraries and cannot open a database on the JVM. This stand-in hands
 * every call to android.database.sqlite; any passphrase is accepted and files are not encrypted.
 */
package net.sqlcipher;

/** A cursor was read at a position outside its rows. */
public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException {

    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
