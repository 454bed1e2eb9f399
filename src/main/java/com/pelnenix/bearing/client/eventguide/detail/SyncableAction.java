package com.pelnenix.bearing.client.eventguide.detail;

/**
 * The actions on a detail screen that the AccessHandler gates. Bookmarks, ratings and the
 * schedule work without an account and only offer sign-in once, to sync them (the key names the
 * "asked once" setting that LogOutCleanupManager resets); all other actions need sign-in, which
 * a null key asks for.
 */
public enum SyncableAction {
    BOOKMARK("loginToSyncBookmarks"),
    RATING("loginToSyncRatings"),
    SCHEDULE("loginToSyncSchedule"),
    NOTE(null),
    PHOTO(null),
    CHECK_IN(null),
    SHARE_CONTACT(null),
    SEND_MESSAGE(null),
    EXPORT(null),
    ONE_TAP(null);

    private final String syncKey;

    SyncableAction(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getSyncKey() {
        return syncKey;
    }
}
