package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.google.common.base.Predicate;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the downloaded objects that are newer than their local copy: objects with no local copy,
 * with no update date, or updated after the local copy was.
 */
public class LastUpdatePredicate implements Predicate<SyncObject> {

    private final Map<String, Date> localUpdatedAt = new HashMap<String, Date>();

    /**
     * @param oids the oids of the downloaded objects, whose local copies are looked up once here
     */
    public LastUpdatePredicate(final Class<? extends SyncObject> clazz, final List<String> oids) {
        if (!oids.isEmpty()) {
            for (SyncObject local : SyncObject.findByCriteria(clazz, "oid", oids)) {
                localUpdatedAt.put(local.getOid(), local.getUpdatedAt());
            }
        }
    }

    @Override
    public boolean apply(final SyncObject downloaded) {
        final Date local = localUpdatedAt.get(downloaded.getOid());
        final Date remote = downloaded.getUpdatedAt();
        return local == null || remote == null || remote.after(local);
    }
}
