package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

/**
 * Work done on one database inside a transaction: it is committed only when runWithDb returns
 * true; false or an exception rolls it back. Without a database nothing runs and false is
 * returned.
 */
public abstract class DBTransaction {

    private static final String TAG = DBTransaction.class.getSimpleName();

    public abstract boolean runWithDb(SQLiteDatabaseHolder db);

    public boolean run(SQLiteDatabaseHolder db) {
        if (db == null) {
            CCLogger.error(TAG, "run", "no database for the transaction");
            return false;
        }
        boolean success = false;
        db.beginTransaction();
        try {
            success = runWithDb(db);
            if (success) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return success;
    }
}
