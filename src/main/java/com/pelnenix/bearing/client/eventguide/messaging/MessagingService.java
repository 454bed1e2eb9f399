package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.filter.LastMessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.filter.PendingMessagesHistoryFilter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IPC service which facilitates messaging with pubnub.
 */
public class MessagingService extends Service {
    private static final String TAG = MessagingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    private Pubnub pubnub;

    private SenderCallback sender;
    private MessageReceiver receiver;

    private MessagingSubscriptions subscriptions;

    /**
     * Global clients that want to receive messages from all channels.
     */
    private final List<Messenger> globalClients = new ArrayList<>();

    /**
     * A map of messengers to different receiver channels, which the associated clients
     * are interested in receiving messages from.
     */
    private final Map<String, Messenger> filteredClient = new HashMap<>();

    private final PubnubExecutor pubnubExecutor = new PubnubExecutor();

    /**
     * Pending task which fetches the subscriptions before pubnub is started.
     */
    private AsyncTask<Void, Void, MessagingSubscriptions> initializeTask;

    private String directMessageChannel;

    final Messenger messenger = new Messenger( new MessagingServiceHandler( this ) );

    /**
     * Note: not threadsafe.  Caller must synchronize.
     *
     * @param channel the channel to search by, or null for the clients of all channels.
     * @return the mutable list of messengers for the given channel including global clients.
     */
    List<Messenger> getClientsForChannel( String channel ) {
        List<Messenger> ret = new ArrayList<>();
        if ( ! globalClients.isEmpty() ) {
            ret.addAll( globalClients );
        }

        if ( channel != null ) {
            // find the channel-specific client. Might be null if there is no registered client for that channel.
            Messenger client = filteredClient.get( channel );
            if( client != null ) {
                ret.add( client );
            }
        } else {
            ret.addAll( filteredClient.values() );
        }

        return ret;
    }

    private MessageReceiver getMessageReceiver() {
        if ( receiver == null ) {
            receiver = new MessageReceiver();
        }

        return receiver;
    }

    protected SenderCallback getSender() {
        if ( sender == null ) {
            sender = new SenderCallback();
        }

        return sender;
    }

    @Override
    public boolean stopService( Intent name ) {
        if ( DEBUG ) {
            CCLogger.log( TAG, "stopService", "Stopping messaging service." );
        }

        stopPubnub();

        globalClients.clear();
        sender = null;
        receiver = null;

        return super.stopService( name );
    }

    @Override
    public void onDestroy() {
        stopPubnub();
        sender = null;
        receiver = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return messenger.getBinder();
    }

    private void startReceiving( final String channel ) {
        if ( channel == null ) {
            CCLogger.warn( TAG, "startReceiving", "Unable to receive from undefined channel." );
        } else {
            if ( DEBUG ) {
                CCLogger.log( TAG, "startReceiving", "Receiving from channel = " + channel );
            }

            getMessageReceiver().subscribe( channel );
        }
    }

    private void stopReceiving( final String channel ) {
        if ( channel != null ) {
            getMessageReceiver().unsubscribe( channel );
        }
    }

    private void sendPayload( final Message message ) {
        if ( message != null ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "sendPayload", "Sending payload = " + message );
            }

            if ( pubnub != null ) {
                try {
                    pubnub.publish( message.getChannel(), message, getSender() );
                } catch ( JSONException e ) {
                    CCLogger.error( TAG, "MessageSender.sendMessage", "Unable to send message = " + message, e );
                }
            } else {
                CCLogger.warn( TAG, "MessageSender.sendMessage", "Unable to send message - pubnub is uninitialized." );
            }
        }
    }

    private void retrieveHistory( final FilterMessage filterModel, final Messenger replyTo ) {
        if ( DEBUG ) {
            CCLogger.log( TAG, "MessageSender.retrieveHistory", "Retrieving history for channel = " + filterModel.channel + ", filterType = " + filterModel.filterType + ", channels = " + subscriptions.getChannels() );
        }

        AsyncTask<Void, Void, MessagingChannel> retrieveTask = new AsyncTask<Void, Void, MessagingChannel>() {
            @Override
            protected void onPostExecute( MessagingChannel channel ) {
                super.onPostExecute( channel );

                // Create a filter from channel and retrieve history.
                final MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType( channel, filterModel.filterType );
                retrieveHistory( filter, false, replyTo );
            }

            @Override
            protected MessagingChannel doInBackground( Void... param ) {
                MessagingChannel channel = subscriptions.getChannels().get( filterModel.channel );
                if ( channel == null ) {
                    if ( NetworkAvailabilityCheck.isNetworkAvailable() ) {
                        MessagingAPI api = new MessagingAPI();
                        final MessagingSubscriptions reloaded = api.getSubscriptions();
                        if ( reloaded != null ) {
                            subscriptions = reloaded;
                            channel = subscriptions.getChannels().get( filterModel.channel );
                        }
                    }

                    // The channel requested is not in the subscription list, so create one
                    // for the selected event.
                    if ( channel == null ) {
                        CCLogger.warn( TAG, "MessageSender.retrieveHistory", "Messaging channel is not in subscriptions list. Creating new channel." );

                        channel = new MessagingChannel( filterModel.channel, Event.getSelectedEventOid(), null );
                        subscriptions.addChannel( filterModel.channel, channel );
                    }
                }

                return channel;
            }
        };

        retrieveTask.execute();
    }

    private void retrieveHistory( final MessageHistoryFilter filter, final boolean isTargetedChannel, final Messenger replyTo ) {
        if ( filter == null ) {
            CCLogger.warn( TAG, "HistoryRetriever.retrieveHistory", "Could not retrieve history - filter is not defined." );
        } else if ( pubnub != null ) {
            HistoryCallback callback = new HistoryCallback( isTargetedChannel, MessageHistoryFilterFactory.typeForFilter( filter ) );
            callback.setReplyTo( replyTo );

            final String channel = filter.getChannel();
            if ( channel != null ) {
                if ( filter instanceof LastMessageHistoryFilter ) {
                    if ( DEBUG ) {
                        CCLogger.log( TAG, "HistoryRetriever.retrieveHistory", "Retrieving history for channel = " + channel + ", count = " + filter.getCount() );
                    }
                    pubnub.history( channel, filter.getCount(), false, callback );
                } else if ( filter instanceof MessageHistoryFilter.FullMessageHistoryFilter ) {
                    if ( DEBUG ) {
                        CCLogger.log( TAG, "HistoryRetriever.retrieveHistory", "Retrieving history for channel = " + channel );
                    }
                    pubnub.history( channel, false, callback );
                } else if ( filter instanceof PendingMessagesHistoryFilter ) {
                    if ( DEBUG ) {
                        CCLogger.log( TAG, "HistoryRetriever.retrieveHistory", "Retrieving history for channel = " + channel + ", start = " + filter.getStart() );
                    }
                    if ( filter.getStart() >= 0 ) {
                        pubnub.history( channel, filter.getStart(), true, callback );
                    } else {
                        pubnub.history( channel, false, callback );
                    }
                }
            } else {
                CCLogger.error( TAG, "HistoryRetriever.retrieveHistory", "Unable to retrieve history - channel is undefined." );
            }
        } else {
            CCLogger.warn( TAG, "HistoryRetriever.retrieveHistory", "Unable to retrieve history - pubnub is uninitialized." );
        }
    }

    private void registerAndSubscribeClient( final String channel, final Messenger client ) {
        if ( DEBUG ) {
            CCLogger.log( TAG, "registerAndSubscribeClient", "Registering client = " + client + " for channel = " + channel );
        }

        filteredClient.put( channel, client );

        try {
            client.send( android.os.Message.obtain( null, 115, channel ) );
        } catch ( RemoteException e ) {
            CCLogger.error( TAG, "registerAndSubscribeClient", "Unable to send register success to to remote client.", e );

            // Remote client is DEAD, so remove it from the registered clients.
            unregisterClient( channel, client );
        }

        startReceiving( channel );
    }

    private void registerAndSubscribeClient( final List<String> channels, final Messenger client ) {
        for ( String channel : channels ) {
            List<Messenger> clients = getClientsForChannel( channel );

            if ( DEBUG ) {
                CCLogger.log( TAG, "registerAndSubscribeClient", "Registering client = " + client + " for channel = " + channel );
            }

            clients.add( client );

            if ( client != null ) {
                try {
                    client.send( android.os.Message.obtain( null, 115, channel ) );
                } catch ( RemoteException e ) {
                    CCLogger.error( TAG, "registerAndSubscribeClient", "Unable to send register success to to remote client.", e );

                    // Remote client is DEAD, so remove it from the list.
                    clients.remove( client );
                }
            }
        }

        try {
            pubnub.subscribe( channels.toArray( new String[channels.size()] ), new SubscribeCallback() );
        } catch ( PubnubException e ) {
            CCLogger.error( TAG, "registerAndSubscribeClient: ", "got pubnub exception subscribing to channels", e );
        }

    }

    private void registerClient( final String channel, final Messenger client ) {
        if ( TextUtils.isEmpty( channel ) ) {
            if ( ! globalClients.contains( client ) ) {
                globalClients.add( client );
            }
        } else {
            // remove the old client first and then replace
            Messenger oldClient = filteredClient.remove( channel );
            if ( ( oldClient != null ) && ( oldClient != client ) ) {
                CCLogger.warn( TAG, "registerClient: ", "replacing client for channel=" + channel );
            }
            filteredClient.put( channel, client );
        }

        try {
            client.send( android.os.Message.obtain( null, 115, channel ) );
        } catch ( RemoteException e ) {
            CCLogger.error( TAG, "registerClient", "Unable to send register success to to remote client.", e );

            // Remote client is DEAD, so remove it from the list.
            unregisterClient( channel, client );
        }
    }

    private boolean unregisterClient( final String channel, final Messenger client ) {
        boolean ret = globalClients.remove( client );

        Messenger aClient = filteredClient.get( channel );
        if ( aClient == client ) {
            // Only remove if the client matches who requested to unregister.
            ret = ( ret || ( filteredClient.remove( channel ) != null ) );
        }

        if ( DEBUG ) {
            CCLogger.log( TAG, "unregisterClient", "Unregistering client = " + client + " for channel = " + channel + " removed=" + ret );
        }

        return ret;
    }

    private void startPubnub( final Messenger client ) {
        final boolean doesUserHaveMessaging = ApplicationSettings.isFeatureEnabled( "attendee_messaging" );
        if ( doesUserHaveMessaging && ( pubnub == null ) && ( initializeTask == null ) ) {
            initializeTask = new AsyncTask<Void, Void, MessagingSubscriptions>() {
                @Override
                protected MessagingSubscriptions doInBackground( Void... params ) {
                    final MessagingSubscriptions subscriptions;
                    if ( ! AuthenticationHelper.isAuthenticated() ) {
                        // not authed, short-circuit to save a call to the server.
                        if ( DEBUG ) {
                            CCLogger.log( TAG, "startPubnub", "Not starting pubnub - user is not authenticated." );
                        }

                        subscriptions = null;
                    } else {
                        MessagingAPI api = new MessagingAPI();
                        api.setDeviceId( getContentResolver() );
                        subscriptions = api.getSubscriptions();
                    }

                    return subscriptions;
                }

                @Override
                protected void onPostExecute( MessagingSubscriptions subscriptions ) {
                    super.onPostExecute( subscriptions );
                    initializeTask = null;

                    if ( subscriptions == null ) {
                        CCLogger.error( TAG, "startPubnub", "Unable to start pubnub - could not obtain subscriptions list." );
                    } else {
                        if ( DEBUG ) {
                            CCLogger.log( TAG, "startPubnub", "Channels = " + subscriptions.getChannels() );
                        }

                        if ( !initPubnub(subscriptions) ) {
                            if (DEBUG) {
                                CCLogger.error(TAG, "startPubnub", "Unable to start pubnub - credentials are not defined.");
                            }
                        } else {
                            initSubscriptions( client );

                            if ( DEBUG ) {
                                CCLogger.log( EventGuideController.TAG, "startPubnub", "Pubnub started successfully." );
                            }

                            Intent intent = new Intent( "com.pelnenix.messagingChange" );
                            LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() ).sendBroadcast( intent );
                        }
                    }
                }
            };

            initializeTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
    }

    private boolean initPubnub( final MessagingSubscriptions subscriptions ) {
        boolean retVal = false;
        this.subscriptions = subscriptions;
        final MessagingCredentials credentials = subscriptions.getCredentials();

        if ( credentials == null ) {
            CCLogger.error( TAG, "startPubnub", "Unable to start pubnub - undefined credentials." );
            pubnub = null;
        } else {
            final String publishKey = credentials.getPublishKey();
            final String subscribeKey = credentials.getSubscribeKey();
            final String authKey = credentials.getAuthKey();

            if ( DEBUG ) {
                CCLogger.log( TAG, "startPubnub", "Starting pubnub with credentials = " + credentials );
            }

            if ( StringUtility.isNullOrEmpty( publishKey ) || StringUtility.isNullOrEmpty( subscribeKey ) || StringUtility.isNullOrEmpty( authKey ) )  {
                CCLogger.error( TAG, "startPubnub", "Unable to start pubnub - invalid credentials." );
                pubnub = null;
            } else {
                if ( pubnub == null ) {
                    pubnub = new Pubnub( publishKey, subscribeKey );
                    MessagingCredentials.applyOrigin( pubnub );
                }
                pubnub.setAuthKey( authKey );
                retVal = true;
            }
        }

        return retVal;
    }

    protected void initSubscriptions( Messenger client ) {
        // Let everyone who is waiting for pubnub to start get this news.
        sendMessageToAllClients( 116 );

        // Subscribe the targeting channel. Any targeted messages will be handled from there.
        subscribeTargetedChannel( subscriptions.getTargetedChannel(), client );

        // Retrieve any pending messages.
        // Subscribe to all previously retrieved channels.
        ArrayList< String > channelsToSubscribe = new ArrayList<>();
        for ( final String channelName : subscriptions.getChannels().keySet() ) {
            channelsToSubscribe.add( channelName );

            MessagingChannel channel = subscriptions.getChannels().get( channelName );
            MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType( channel, 1 );

            if ( filter != null ) {
                retrieveHistory( filter, false, null );
            } else {
                CCLogger.warn( TAG, "initSubscriptions", "Unable to retrieve history - filter is not defined for channel = " + channel );
            }
        }

        // Notify the client of each channel and subscribe to them.
        registerAndSubscribeClient( channelsToSubscribe, client );

        // Subscribe to the retrieved channels.
        try {
            pubnub.subscribe( channelsToSubscribe.toArray( new String[channelsToSubscribe.size()] ), new SubscribeCallback() );
        } catch ( PubnubException e ) {
            CCLogger.error( TAG, "initSubscriptions", "Unable to subscribe to channels = " + channelsToSubscribe, e );
        }
    }

    private boolean sendMessageToAllClients( final int msgType ) {
        boolean retVal = false;

        final List<Messenger> clients = getClientsForChannel( null );
        for ( Messenger client : clients ) {
            try {
                client.send( android.os.Message.obtain( null, msgType ) );
            } catch ( RemoteException e ) {
                CCLogger.error( TAG, "startPubnub", "Unable to send start pubnub success to client.", e );

                // Remote client is DEAD.
                continue;
            }
        }

        retVal = !clients.isEmpty();

        return retVal;
    }

    private void stopPubnub() {
        if ( initializeTask != null ) {
            initializeTask.cancel( true );
            initializeTask = null;
        }

        if ( DEBUG ) {
            CCLogger.log( TAG, "stopPubnub", "Stopping pubnub = " + pubnub );
        }

        if ( pubnub != null ) {
            pubnub.unsubscribeAll();
            pubnub.shutdown();
        }

        pubnub = null;
        filteredClient.clear();
        globalClients.clear();
    }

    boolean isAlreadySubscribed( final String subscribedChannels, final String channel ) {
        boolean retVal = false;
        if ( subscribedChannels != null && !subscribedChannels.isEmpty() ) {
            String[] channels = subscribedChannels.split( "," );
            List<String> channelList = Arrays.asList( channels );

            retVal = channelList.contains( channel );
        }

        return retVal;
    }

    private void onFailure( final String channel, final int messageType, final Messenger client ) {
        try {
            final HistoryMessage toSend = new HistoryMessage();
            toSend.messageChannel = subscriptions.getChannels().get( channel );
            toSend.totalChannels = subscriptions.getChannels().size();

            android.os.Message msg = android.os.Message.obtain( null, messageType, toSend );
            client.send( msg );
        } catch( RemoteException e ) {
            CCLogger.error( TAG, "onFailure", "Unable to send failure message = " + messageType + " to specific remote client.", e );
        }
    }

    private void onFailure( final String channel, final int messageType ) {
        final List<Messenger> clients = getClientsForChannel( channel );
        for ( int i = clients.size() - 1; i >= 0; --i ) {
            try {
                clients.get( i ).send( android.os.Message.obtain( null, messageType ) );
            } catch( RemoteException e ) {
                CCLogger.error( TAG, "onFailure", "Unable to send failure message = " + messageType + " to remote client.", e );

                // Remote client is DEAD, so remove it from the list.
                clients.remove( i );
            }
        }
    }

    private void directMessageOpened( final String channel ) {
        directMessageChannel = channel;
    }

    private void directMessageClosed() {
        directMessageChannel = null;
    }

    private void subscribeTargetedChannel( final String channel, final Messenger client ) {
        if ( pubnub != null ) {
            try {
                pubnub.subscribe( channel, new TargetedChannelCallback( client ) );
            } catch ( PubnubException e ) {
                CCLogger.error( TAG, "subscribeTargetedChannel", "Unable to subscribe to targeted channel = " + channel, e );
            }
        } else {
            CCLogger.error( TAG, "subscribeTargetedChannel", "Unable to subscribe to targeted channel = " + channel + " - pubnub is uninitialized." );
        }
    }

    public synchronized void setPendingNotificationsCount( final String channel, final int count ) {
        if ( DEBUG ) {
            CCLogger.log( TAG, "setPendingNotificationsCount", "Setting pending notifications count for channel = " + channel + " to count = " + count );
        }

        PendingNotificationsCount.getInstance().put( channel, count );

        LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() ).sendBroadcast( new Intent( "com.pelnenix.unreadMessages" ) );
    }

    private void retrieveLastMessageHistories( Messenger replyTo ) {
        if( subscriptions == null ) {
            CCLogger.warn(TAG, "retrieveLastMessageHistories: ", "called before subscriptions were ready.");
        } else {
            Map<String, MessagingChannel> channels = subscriptions.getChannels();
            for( String channelName : channels.keySet() ) {
                MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType( channels.get( channelName ), 2 );
                retrieveHistory( filter, false, replyTo );
            }
        }
    }

    private boolean haveShownFirstTimeNotification;

    /**
     * Stores the pending messages count for the history's channel and shows a notification.
     * @param history
     * @param targetedChannel
     */
    private void handlePendingHistory( MessageHistory history, boolean targetedChannel ) {
        final String channel = history.getChannel();
        final Integer messagesCount = history.getReceivedMessagesCount( User.getInstance().getOid() );
        if( messagesCount != null ) {
            setPendingNotificationsCount( channel, messagesCount );
            if( ! haveShownFirstTimeNotification || targetedChannel ) {
                showNotification( null );
                if( ! targetedChannel ) {
                    haveShownFirstTimeNotification = true;
                }
            }
        }

        if ( DEBUG ) {
            CCLogger.log( TAG, "handlePendingHistory", "messagesCount = " + messagesCount + ", pendingNotificationsCount = " + PendingNotificationsCount.getInstance().aggregate() + ", channel = " + channel );
        }
    }

    private void showNotification( Message message ) {
        Intent intent = new Intent( this, EventGuideController.class );
        intent.putExtra( "nxUrl", "nx://inbox" );
        intent.putExtra( "fromUnreadNotification", true );
        final PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, 0 );

        final NotificationManager notificationMgr = (NotificationManager) getSystemService( Service.NOTIFICATION_SERVICE );

        String subtitleText = getString( R.string.notification_text );

        final Notification note = new NotificationCompat.Builder( this )
                .setContentTitle( subtitleText )
                .setSound( Settings.System.DEFAULT_NOTIFICATION_URI )
                .setSmallIcon( R.drawable.ic_extra_messaging )
                .setAutoCancel( true )
                .setContentIntent( pendingIntent )
                .build();

        notificationMgr.notify( 9999, note );

        AnalyticsEngine.incrementTotalUnreadNotifications();
    }

    /**
     * Inner class to update the model and update clients.
     */
    private class SubscribeCallback extends com.pubnub.api.Callback {
        @Override
        public void connectCallback( String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "MessageReceiver.connectCallback", "Connected: channel = " + channel + ", message = " + message );
            }
        }

        @Override
        public void disconnectCallback( String channel, Object message ) {
            CCLogger.warn( TAG, "MessageReceiver.disconnectCallback", "Disconnected: channel = " + channel + ", message = " + message );
        }

        @Override
        public void errorCallback( String channel, Object message ) {
            CCLogger.error( TAG, "MessageReceiver.errorCallback", "Error receiving: channel = " + channel + ", message = " + message );
            onFailure( channel, 111 );
        }

        @Override
        public void errorCallback( String channel, PubnubError error ) {
            CCLogger.error( TAG, "MessageReceiver.errorCallback", "Error receiving: channel = " + channel + ", error = " + error.getErrorString() );
            onFailure( channel, 111 );
        }

        @Override
        public void reconnectCallback( String channel, Object message ) {
            CCLogger.warn( TAG, "MessageReceiver.reconnectCallback", "Reconnected: channel = " + channel + ", message = " + message );
        }

        @Override
        public void successCallback( String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "MessageReceiver.successCallback", "Successfully received message = " + message + " from channel = " + channel );
            }

            // Send the constructed Message object to the clients.
            Message receivedMessage = null;
            try {
                receivedMessage = new Message( channel, (JSONObject) message );
            } catch ( JSONException e ) {
                CCLogger.error( TAG, "successCallback:", "failed to parse json in message", e );
                return;
            }

            onMessageReceived( receivedMessage, channel );

            List<Messenger> clients = getClientsForChannel( channel );
            if ( ! clients.isEmpty() ) {
                for ( int i = clients.size() - 1; i >= 0; --i ) {
                    try {
                        if ( DEBUG ) {
                            CCLogger.log( TAG, "MessageReceiver.successCallback", "Sending received message = " + receivedMessage + " to client = " + clients.get( i ) );
                        }

                        clients.get( i ).send( android.os.Message.obtain( null, 109, receivedMessage ) );
                    } catch (RemoteException e) {
                        CCLogger.error( TAG, "MessageReceiver.successCallback", "Unable to send message to remote client.", e );

                        // Remote client is DEAD, so remove it from the list.
                        clients.remove( i );
                    }
                }
            } else {
                CCLogger.warn( TAG, "MessageReceiver.successCallback", "Message = " + message + " received but not handled by any client." );
            }
        }

        protected boolean onMessageReceived( Message message, String channel ){
            boolean notified = true;
            // If the message was received on the currently active channel, we don't send a message
            // to the notification manager.
            if ( ( directMessageChannel != null ) && directMessageChannel.equals( channel ) ) {
                if ( DEBUG ) {
                    CCLogger.log( EventGuideController.TAG, "AppClientHandler.handleReceiveMessage", "Skipping notification for message = " + message + " - channel is currently active." );
                }

                notified = false;
            } else {
                final Integer messageCounts = (Integer) PendingNotificationsCount.getInstance().get( channel );
                setPendingNotificationsCount( channel, messageCounts + 1 );

                showNotification( message );
            }

            return notified;
        }
    }

    /**
     * A nested class that tracks received messages on a channel.
     */
    class MessageReceiver {
        private void unsubscribe( final String channel ) {
            if ( pubnub != null ) {
                if ( DEBUG ) {
                    CCLogger.log( TAG, "MessageReceiver.unsubscribe", "Unsubscribed from channel = " + channel );
                }

                pubnub.unsubscribe( channel );
            } else {
                CCLogger.warn( TAG, "MessageReceiver.unsubscribe", "Unable to unsubscribe from channel = " + channel + ", pubnub is uninitialized." );
            }
        }

        private void subscribe( final String channel ) {
            if ( pubnub != null ) {
                String subscribedChannels = pubnub.getCurrentlySubscribedChannelNames();
                if ( isAlreadySubscribed( subscribedChannels, channel ) ) {
                    if ( DEBUG ) {
                        CCLogger.log( TAG, "MessageReceiver.subscribe", "Already subscribed to channel = " + channel );
                    }
                } else {
                    if ( DEBUG ) {
                        CCLogger.log( TAG, "MessageReceiver.subscribe", "Subscribing to channel = " + channel );
                    }

                    try {
                        pubnub.subscribe( channel, new SubscribeCallback() );
                    } catch ( PubnubException e ) {
                        CCLogger.error( TAG, "MessageReceiver.subscribe", "Unable to subscribe to channel = " + channel, e );
                    }
                }
            } else {
                CCLogger.warn( TAG, "MessageReceiver.subscribe", "Unable to subscribe to channel = " + channel + ", pubnub is uninitialized.");
            }
        }
    }

    private class TargetedChannelCallback extends com.pubnub.api.Callback {
        private final Messenger client;

        public TargetedChannelCallback( final Messenger client ) {
            this.client = client;
        }

        @Override
        public void successCallback( String channel, Object message ) {
            try {
                final TargetedMessage targetedMessage = new TargetedMessage( (JSONObject) message );

                if ( DEBUG ) {
                    CCLogger.log( TAG, "subscribeTargetedChannel", "Sending received targeted message = " + targetedMessage + " to client = " + client );
                }

                subscribeToNewMessageChannel( targetedMessage );
            } catch ( JSONException e ) {
                CCLogger.error( TAG, "subscribeTargetedChannel", "Unable to send targeted message to remote client.", e );
            }
        }

        public void subscribeToNewMessageChannel( final TargetedMessage targetedMessage ) {
            if ( DEBUG ) {
                CCLogger.log( EventGuideController.TAG, "TargetedClientHandler.handleReceiveTargetedMessage", "Handling targeted message = " + targetedMessage );
            }

            try {
                if ( ( targetedMessage.getMessageType() == TargetedMessage.TargetedMessageType.NEW_CHANNEL ) ) {
                    final TargetedMessage.NewChannelMetadata metadata = (TargetedMessage.NewChannelMetadata) targetedMessage.getMetadata();
                    AsyncTask<TargetedMessage.NewChannelMetadata, Void, MessagingChannel> getChannelTask = new AsyncTask<TargetedMessage.NewChannelMetadata, Void, MessagingChannel>() {
                        private MessagingSubscriptions fetchedSubscriptions;

                        @Override
                        protected MessagingChannel doInBackground( TargetedMessage.NewChannelMetadata... metadata ) {
                            if ( metadata != null ) {
                                MessagingAPI api = new MessagingAPI();
                                fetchedSubscriptions = api.getSubscriptions();

                                try {
                                    return api.requestChannel( metadata[0].getSenderOid(), metadata[0].getReceiverOid() );
                                } catch ( JSONException e ) {
                                    CCLogger.error( EventGuideController.TAG, "TargetedClientHandler.handleReceiveTargetedMessage", "Unable to handle targeted message - failed to request channel for metadata = " + metadata[0], e );
                                }
                            } else {
                                CCLogger.warn( EventGuideController.TAG, "TargetedClientHandler.handleReceiveTargetedMessage", "Unable to handle targeted message for undefined metadata." );
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute( MessagingChannel channel ) {
                            super.onPostExecute( channel );

                            if ( fetchedSubscriptions != null ) {
                                subscriptions = fetchedSubscriptions;
                            }

                            final String channelName = channel != null ? channel.getName() : null;
                            if ( channelName != null ) {
                                registerAndSubscribeClient( channelName, client );
                            } else {
                                CCLogger.warn( EventGuideController.TAG, "TargetedClientHandler.handleReceiveTargetedMessage", "Unable to request history for undefined targeted channel." );
                            }
                        }
                    };

                    getChannelTask.execute( metadata );
                }
            } catch ( JSONException e ) {
                CCLogger.error( EventGuideController.TAG, "TargetedClientHandler.handleReceiveTargetedMessage", "Unable to handle targeted message = " + targetedMessage, e );
            }
        }
    }

    /**
     * Dispatches the messages received from clients to the service.
     */
    protected class PubnubExecutor {
        public boolean handle( android.os.Message msg ) {
            switch ( msg.what ) {
                case 102:
                    registerClient( (String) msg.obj, msg.replyTo );
                    break;
                case 103:
                    unregisterClient( (String) msg.obj, msg.replyTo );
                    break;
                case 112:
                    startPubnub( msg.replyTo );
                    break;
                case 121:
                    stopPubnub();
                    break;
                case 122:
                    directMessageOpened( (String) msg.obj );
                    break;
                case 123:
                    directMessageClosed();
                    break;
                case 126:
                    setPendingNotificationsCount( (String) msg.obj, 0 );
                    break;
                default:
                    if ( ! isPubnubCall( msg.what ) ) {
                        return false;
                    }

                    if ( ! isStarted() ) {
                        if ( DEBUG ) {
                            CCLogger.warn( TAG, "handle: ", "pubnub not ready. msg.what=" + msg.what );
                        }

                        // Tell the requesting client that pubnub is not ready yet.
                        android.os.Message toSend = android.os.Message.obtain( null, 125, null );
                        try {
                            if ( msg.replyTo != null ) {
                                msg.replyTo.send( toSend );
                            }
                        } catch ( RemoteException e ) {
                            CCLogger.error( TAG, "handle: ", e.getMessage() );
                        }

                        return true;
                    }

                    return runPubnubCall( msg );
            }

            return true;
        }

        public boolean isPubnubCall( int what ) {
            switch ( what ) {
                case 100:
                case 101:
                case 110:
                case 117:
                case 118:
                case 124:
                    return true;
                default:
                    return false;
            }
        }

        protected boolean runPubnubCall( android.os.Message msg ) {
            switch ( msg.what ) {
                case 100:
                    sendPayload( (Message) msg.obj );
                    break;
                case 101:
                    retrieveHistory( (FilterMessage) msg.obj, msg.replyTo );
                    break;
                case 110:
                    startReceiving( (String) msg.obj );
                    break;
                case 117:
                    stopReceiving( (String) msg.obj );
                    break;
                case 118:
                    subscribeTargetedChannel( (String) msg.obj, msg.replyTo );
                    break;
                case 124:
                    retrieveLastMessageHistories( msg.replyTo );
                default:
                    return false;
            }

            return true;
        }

        private boolean isStarted() {
            return pubnub != null;
        }
    }

    static class MessagingServiceHandler extends Handler {
        private WeakReference<MessagingService> serviceRef;

        private MessagingService getService(){
            return serviceRef != null ? serviceRef.get() : null;
        }

        public MessagingServiceHandler( MessagingService service ) {
            serviceRef = new WeakReference<>( service );
        }

        @Override
        public void handleMessage( android.os.Message msg ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "handleMessage", "msg = " + msg );
            }

            final MessagingService service = getService();
            if( service == null ) {
                CCLogger.error( TAG, "handleMessage: ", String.format( "cannot handle message of type %s. No service is available.", msg.what ) );
                return;
            }

            if( ! service.pubnubExecutor.handle( msg ) ) {
                super.handleMessage( msg );
            }
        }
    }

    /**
     * Inner class to update the model and update clients.
     */
    private class SenderCallback extends com.pubnub.api.Callback {
        @Override
        public void connectCallback( String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "MessageSender.connectCallback", "Connected: channel = " + channel + ", message = " + message );
            }
        }

        @Override
        public void disconnectCallback( String channel, Object message ) {
            CCLogger.warn( TAG, "MessageSender.disconnectCallback", "Disconnected: channel = " + channel + ", message = " + message );
        }

        @Override
        public void errorCallback( String channel, Object message ) {
            CCLogger.error( TAG, "MessageSender.errorCallback", "Error sending: channel = " + channel + ", message = " + message );
            onFailure( channel, 106 );
        }

        @Override
        public void errorCallback( String channel, PubnubError error ) {
            CCLogger.error( TAG, "MessageSender.errorCallback", "Error sending: channel = " + channel + ", error = " + error.getErrorString() );
            onFailure( channel, 106 );
        }

        @Override
        public void reconnectCallback( String channel, Object message ) {
            CCLogger.warn( TAG, "MessageSender.reconnectCallback", "Reconnected: channel = " + channel + ", message = " + message );
        }

        @Override
        public void successCallback( String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "MessageSender.successCallback", "Successfully sent message = " + message + " to channel = " + channel );
            }

            final List<Messenger> clients = getClientsForChannel( channel );
            for ( int i = clients.size() - 1; i >= 0; --i ) {
                try {
                    clients.get( i ).send( android.os.Message.obtain( null, 104, message ) );
                } catch ( RemoteException e ) {
                    CCLogger.error( TAG, "MessageSender.successCallback", "Unable to send message = " + message + " to remote client.", e );

                    // Remote client is DEAD, so remove it from the list.
                    clients.remove( i );
                }
            }
        }
    }

    /**
     * An inner class tracking requests to retrieve messaging history.
     */
    class HistoryCallback extends com.pubnub.api.Callback {
        private boolean isTargetedChannel;
        private Messenger replyTo;
        private int historyMode;

        public HistoryCallback( final boolean isTargetedChannel, int historyMode ) {
            this.isTargetedChannel = isTargetedChannel;
            this.historyMode = historyMode;
        }

        public void setReplyTo( Messenger replyTo ) {
            this.replyTo = replyTo;
        }

        @Override
        public void connectCallback( String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "HistoryRetriever.connectCallback", "channel = " + channel + ", message = " + message );
            }
        }

        @Override
        public void disconnectCallback( String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "HistoryRetriever.disconnectCallback", "channels = " + channel + ", message = " + message );
            }
        }

        @Override
        public void errorCallback( String channel, Object message ) {
            errorCallback( channel, null );
        }

        @Override
        public void errorCallback( String channel, PubnubError error ) {
            final String errorString = ( error != null ) ? error.getErrorString() : null;
            CCLogger.error( TAG, "errorCallback: ", String.format( "error retrieving history for channel %s with message %s", channel, errorString ) );
            Throwable e = new PubnubException( errorString );
            ErrorTracker.logSilentException( MessagingService.class, e );

            if ( DEBUG ) {
                CCLogger.log( TAG, "HistoryRetriever.errorCallback", "channel = " + channel + ", error = " + error );
            }

            final HistoryMessage toSend = new HistoryMessage();
            toSend.messageChannel = subscriptions.getChannels().get( channel );
            toSend.totalChannels = subscriptions.getChannels().size();

            // Report the failure to the requesting client, or else to every client of the channel.
            if( replyTo == null ) {
                final List<Messenger> clients = new ArrayList<>( getClientsForChannel( channel ) );
                for ( final Messenger client : clients ) {
                    if ( client != null ) {
                        onFailure( channel, 107, client );
                    }
                }
            } else {
                onFailure( channel, 107, replyTo );
            }
        }

        @Override
        public void reconnectCallback( String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "HistoryRetriever.reconnectCallback", "channel = " + channel + ", message = " + message );
            }
        }

        @Override
        public void successCallback( final String channel, Object message ) {
            if ( DEBUG ) {
                CCLogger.log( TAG, "HistoryRetriever.successCallback", "channel = " + channel + ", message = " + message + ", + replyTo = " + replyTo );
            }

            final List< Messenger > clients;
            if ( replyTo == null ) {
                clients = getClientsForChannel( channel );
            } else {
                clients = new ArrayList<>();
                clients.add( replyTo );
            }

            final MessageHistory history = new MessageHistory( channel, message.toString() );

            // Pending messages filter: store the number of pending messages for this channel and show notification.
            if( historyMode == 1 ) {
                handlePendingHistory( history, isTargetedChannel );
            }

            if ( !clients.isEmpty() ) {
                // Build the message once for all clients.
                final HistoryMessage toSend = new HistoryMessage();
                toSend.history = history;
                toSend.messageChannel = subscriptions.getChannels().get( channel );
                toSend.totalChannels = subscriptions.getChannels().size();
                toSend.filterType = historyMode;

                if ( history.isValid() ) {
                    if ( DEBUG ) {
                        CCLogger.log( TAG, "HistoryRetriever.successCallback", "Retrieved history for channel = " + channel + " - startTime = " + history.getStart() + ", endTime = " + history.getEnd() );
                    }

                    for ( final Messenger client : clients ) {
                        try {
                            client.send( android.os.Message.obtain( null, 105, toSend ) );
                        } catch ( RemoteException e ) {
                            CCLogger.error( TAG, "HistoryRetriever.successCallback", "Unable to send history to remote client.", e );
                            continue;
                        }

                        if ( isTargetedChannel ) {
                            subscribeTargetedChannel( channel, client );
                        }
                    }
                } else {
                    CCLogger.warn( TAG, "HistoryRetriever.successCallback", "Skipping sending invalid history = " + history.getHistory() + " to remote client.");
                }
            } else {
                if ( DEBUG ) {
                    CCLogger.log( TAG, "HistoryRetriever.successCallback", "No clients to send history." );
                }
            }
        }
    }

    public static class FilterMessage {
        public String channel;
        public int filterType;
    }

    public static class HistoryMessage {
        public MessageHistory history;
        public MessagingChannel messageChannel;
        public int totalChannels;
        public int filterType;
    }
}
