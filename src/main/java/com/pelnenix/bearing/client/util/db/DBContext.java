package com.pelnenix.bearing.client.util.db;

/**
 * Names one concrete database, where the annotation DBContext only names a kind of database.
 * EventDb is the database of one event, whether or not that event is the selected one.
 */
public abstract class DBContext {

    public abstract com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType();

    /** The event whose database this is; null for the app database. */
    public abstract String getEventOid();

    public static class EventDb extends DBContext {
        private final String eventOid;

        public EventDb(String eventOid) {
            this.eventOid = eventOid;
        }

        @Override
        public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType() {
            return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT;
        }

        @Override
        public String getEventOid() {
            return eventOid;
        }

        @Override
        public String toString() {
            return "EventDb(" + eventOid + ")";
        }
    }
}
