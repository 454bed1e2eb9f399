package com.pelnenix.bearing.client.socialsharing;

import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import org.apache.http.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries out what the user shares about a record, by its share type: a note is saved (or
 * deleted) as the user's compass item, a check-in or a post about the record is stored as one, a
 * photo is stored and uploaded to the hub (PhotoSharingHubHandler), and one-tap connections go
 * through OneTapHubHandler. Notes, check-ins and posts are stored as changed on the device and
 * queued for the up-sync to the hub (a post with the networks chosen for it); the delegate hears
 * how the hub answered, or at once that the device is offline (the item stays queued) or that no
 * user is signed in. The listener hears about photo uploads and notes.
 */
public class SocialSharingHandler {

    private static final String TAG = SocialSharingHandler.class.getSimpleName();
    private static final SocialNetwork[] ONE_TAP_NETWORKS = {SocialNetwork.LINKEDIN, SocialNetwork.TWITTER, SocialNetwork.FACEBOOK};

    private SocialSharingListener sharingListener;

    /** True when the selected event allows no sharing at all (neither in the app nor outside). */
    public static boolean isSharingDisabled() {
        Event event = Event.getSelectedEvent();
        return event == null || !(event.featureEnabled(Event.Feature.INTERNAL_SHARING) || event.featureEnabled(Event.Feature.EXTERNAL_SHARING));
    }

    /** True when sharing is off for the event or the user is blocked from it. */
    public static boolean isSharingDisabledOrUserBlocked() {
        return isSharingDisabled() || User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
    }

    /** The name of the record a share is about (a person's display name, else its name), or null. */
    public static String getSharedItemName(String tableName, String oid) {
        Class<? extends SyncObject> clazz = tableName == null ? null : EntityMetadata.modelClassForTableName(tableName);
        SyncObject record = clazz == null || oid == null ? null : SyncObject.findFirstByOid(clazz, oid);
        if (record == null) {
            return null;
        }
        if (record instanceof ContactablePerson) {
            return ((ContactablePerson) record).displayName();
        }
        if (record instanceof Person) {
            return ((Person) record).displayName();
        }
        String name = record.getAsString("name");
        name = name != null ? name : record.getAsString("organization_name");
        return name != null ? name : record.getAsString("title");
    }

    /** The detail screen of the record a share is about. */
    public static String getNxUrlForContext(String tableName, String oid) {
        return tableName == null || oid == null ? null : NavigatorUrl.detailUrlWithTableNameAndOid(tableName, oid);
    }

    /** The screen of one note. */
    public static String getNxUrlForNote(String noteOid) {
        return noteOid == null ? null : new Uri.Builder().scheme("nx").authority("notesDetail")
                .appendQueryParameter("oid", noteOid).build().toString();
    }

    public void setSharingListener(SocialSharingListener listener) {
        this.sharingListener = listener;
    }

    public void share(SharedItem item) {
        share(item, null);
    }

    public void share(SharedItem item, HttpClientResultCallback delegate) {
        if (item == null || item.getShareType() == null) {
            CCLogger.error(TAG, "share", "nothing to share");
            return;
        }
        switch (item.getShareType()) {
            case NOTE:
                CompassItem note = getNote(item);
                note.setMessage(item.getMessage());
                onSave(note, delegate);
                break;
            case PHOTO:
                sharePhoto(item, delegate);
                break;
            case CHECKIN:
            case ENTITY:
            case ONE_TAP_LINKEDIN:
                CompassItem compassItem = newItem(item);
                compassItem.setMessage(item.getMessage());
                compassItem.save();
                upSync(QueuedShareItem.Method.POST, CompassUriBuilder.UrlType.V3_SHARES_URL, null, compassItem,
                        socials(item.getSocialNetworkSelection()), delegate);
                break;
        }
    }

    /** The record's note: the stored one (by the item's oid, else by the record), or a new one. */
    public CompassItem getNote(SharedItem item) {
        CompassItem note = null;
        if (item.getOid() != null) {
            note = SyncObject.findFirstByOid(CompassItem.class, item.getOid());
        }
        if (note == null) {
            note = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(item.getEntityTableName(), item.getEntityOid());
        }
        if (note == null) {
            note = newItem(item);
        }
        return note;
    }

    /** Stores the note as changed on the device, sends it to the hub and tells the listener. */
    public void onSave(CompassItem note, HttpClientResultCallback delegate) {
        boolean isNew = note.getOid() == null;
        note.setStatus(CompassItem.Status.active);
        note.setUpdatedBy("C");
        if (note.save() < 0) {
            CCLogger.error(TAG, "onSave", "could not save note " + note);
            return;
        }
        upSync(isNew ? QueuedShareItem.Method.POST : QueuedShareItem.Method.PUT, CompassUriBuilder.UrlType.V3_NOTES_URL,
                isNew ? null : note.getOid(), note, null, delegate);
        if (sharingListener != null) {
            sharingListener.onNoteShared();
        }
    }

    /** Deletes the note the shared item names. */
    public void deleteItem(SharedItem item) {
        deleteItem(item, null);
    }

    public void deleteItem(SharedItem item, HttpClientResultCallback delegate) {
        CompassItem note = item.getOid() != null ? SyncObject.findFirstByOid(CompassItem.class, item.getOid())
                : CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(item.getEntityTableName(), item.getEntityOid());
        if (note != null) {
            deleteItem(note, delegate);
        }
    }

    /** Marks the item deleted, sends the deletion to the hub (which then drops the row) and tells the listener. */
    public void deleteItem(CompassItem item, HttpClientResultCallback delegate) {
        item.setStatus(CompassItem.Status.deleted);
        item.setUpdatedBy("C");
        item.save();
        upSync(QueuedShareItem.Method.DELETE, item.getShareType() == CompassItem.ShareType.NOTE
                ? CompassUriBuilder.UrlType.V3_NOTES_URL : CompassUriBuilder.UrlType.V3_SHARES_URL, item.getOid(), item, null, delegate);
        if (sharingListener != null) {
            sharingListener.onNoteDeleted();
        }
    }

    public void connectWith(String oid, SocialNetwork network, HttpClientResultCallback delegate, Map<CompassItem.RequestDataType, String> requestData) {
        new OneTapHubHandler().connectWith(oid, network, delegate, requestData);
    }

    /** The person's social connections as the hub has them now (cached as they come); null when the hub cannot say. */
    public Map<SocialNetwork, SocialConnection> getSocialConnections(String oid) {
        return new OneTapHubHandler().getSocialConnections(oid);
    }

    /** The person's social connections as last cached on the device. */
    public Map<SocialNetwork, SocialConnection> getCachedSocialConnections(String oid) {
        OneTapHubHandler handler = new OneTapHubHandler();
        Map<SocialNetwork, SocialConnection> connections = new HashMap<SocialNetwork, SocialConnection>();
        for (SocialNetwork network : ONE_TAP_NETWORKS) {
            SocialConnection connection = handler.getConnectionForNetwork(oid, network);
            if (connection != null) {
                connections.put(network, connection);
            }
        }
        return connections;
    }

    private void sharePhoto(SharedItem item, final HttpClientResultCallback delegate) {
        if (item.getImagePath() == null) {
            CCLogger.error(TAG, "sharePhoto", "no photo to share");
            return;
        }
        CompassItem photo = newItem(item);
        photo.setMessage(item.getMessage());
        photo.setAttachmentPath(item.getImagePath().getPath());
        photo.setAttachmentStatus(CompassItem.AttachmentStatus.PENDING);
        photo.save();

        if (sharingListener != null) {
            sharingListener.onPhotoShareStarted();
        }
        new PhotoSharingHubHandler().add(photo, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                if (delegate != null) {
                    delegate.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                if (sharingListener != null) {
                    sharingListener.onPhotoShareFinished();
                }
                if (delegate != null) {
                    delegate.didFinishRequest(statusCode, headers, result);
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                if (sharingListener != null) {
                    sharingListener.onPhotoShareFinished();
                }
                if (delegate != null) {
                    delegate.didFinishWithError(hubError);
                }
            }
        });
    }

    /**
     * Queues the item for the up-sync to the hub's URL of that type (+ /oid, + socials=) and
     * starts the up-sync.
     */
    private static void upSync(QueuedShareItem.Method method, CompassUriBuilder.UrlType type, String oid, CompassItem item,
                               String socials, HttpClientResultCallback delegate) {
        if (!AuthenticationHelper.isAuthenticated()) {
            if (delegate != null) {
                delegate.didFinishWithError(new HubError(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, ApplicationDelegate.getContext()
                        .getString(R.string.login_to_use_feature_message, ApplicationDelegate.getContext().getString(
                                item.getShareType() == CompassItem.ShareType.NOTE ? R.string.notes_feature : R.string.sharing_feature))));
            }
            return;
        }
        CompassUriBuilder builder = new CompassUriBuilder(type);
        if (!builder.isInitialized()) {
            CCLogger.warn(TAG, "upSync", "no open event: " + method + " of " + item + " not queued");
            return;
        }
        if (oid != null) {
            builder.appendEncodedPath(oid);
        }
        if (socials != null) {
            builder.appendQueryParameter("socials", socials);
        }
        builder.appendAccessToken();
        boolean online = NetworkAvailabilityCheck.isNetworkAvailable();
        SynchronizationClient client = SynchronizationClient.getInstance();
        client.enqueueUpsyncItem(new QueuedShareItem(method, builder.toString(), item), online ? delegate : null);
        client.startUpSyncThread(0);
        if (delegate != null && online) {
            delegate.didStartRequest();
        } else if (delegate != null) {
            delegate.didFinishWithError(new HubError(HubError.HubErrorCode.DEVICE_OFFLINE, "device is offline"));
        }
    }

    /** The chosen networks by name ("compass,twitter"); a share made without the dialog goes to the event feed. */
    private static String socials(SocialNetworkSelection selection) {
        StringBuilder socials = new StringBuilder();
        for (SocialNetwork network : new SocialNetwork[]{SocialNetwork.COMPASS, SocialNetwork.LINKEDIN, SocialNetwork.TWITTER, SocialNetwork.FACEBOOK}) {
            if (selection == null ? network == SocialNetwork.COMPASS : selection.isSocialNetworkEnabled(network.name())) {
                socials.append(socials.length() > 0 ? "," : "").append(network.getName());
            }
        }
        return socials.toString();
    }

    private static CompassItem newItem(SharedItem item) {
        CompassItem compassItem = new CompassItem();
        compassItem.setEntityTableName(item.getEntityTableName());
        compassItem.setEntityRecordOid(item.getEntityOid());
        compassItem.setShareType(item.getShareType());
        compassItem.setStatus(CompassItem.Status.active);
        return compassItem;
    }
}
