/*
 * Fetches one channel by id from CompaniesApi and mirrors it into the local DB, on an
 * IntentService worker thread. onStartCommand tags each intent with its start id. onHandleIntent
 * reads the channel id and subscribes. The observer's callbacks end the request through finish or
 * setError, and both of these call SingleChannelSyncStarterReceiver.completeWakefulIntent and
 * stopSelf with that start id. Only finish sends the local channels-synced broadcast, so listeners
 * refresh after a save, after a removed channel's conversation is deleted, or after an invalid id.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.CompaniesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.receivers.SingleChannelSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;

import retrofit.RetrofitError;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class SingleChannelSyncService extends IntentService {
    /**
     * This extra carries the start id from onStartCommand to finish and setError, because
     * onHandleIntent is not given the start id.
     */
    private static final String START_ID = "SINGLE_CHANNEL_SYNC_START_ID";
    private CompaniesApi companiesApi;

    public SingleChannelSyncService() {
        super("SingleChannelSyncService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public SingleChannelSyncService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        companiesApi = new RequestHelper(this).getBuilder().create(CompaniesApi.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed on to the superclass unchanged.
        if (intent != null)
            intent.putExtra(START_ID, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The callbacks run after this returns, when the next request may be handled, so they
        // complete this request's own intent.
        int channelId = intent.getIntExtra(KEYS.CHANNEL_ID, -1);

        // A missing extra reads as -1, so an absent or negative id finishes right away: it
        // broadcasts but touches no data.
        if (channelId < 0)
            finish(intent);
        else {
            companiesApi.getChannelById(channelId).subscribe(new MObserver<Channel>() {

                @Override
                public void onError(Throwable e) {
                    // Only an HTTP 404 response counts as the channel being gone. Errors that have
                    // no response, or any other status, fall through to setError.
                    if (e instanceof RetrofitError && ((RetrofitError) e).getResponse() != null
                            && ((RetrofitError) e).getResponse().getStatus() == 404) {
                        // Channel category is 3
                        Conversation c = DB.getConversationByReferenceId(SingleChannelSyncService.this, Conversation.CATEGORIES.OA, channelId);
                        // When no local conversation matches, a 404 still ends in setError, so no
                        // broadcast is sent.
                        if (c != null) {
                            DB.deleteConversation(SingleChannelSyncService.this, c);
                            finish(intent);
                            return;
                        }
                    }
                    setError(intent);

                }

                @Override
                public void onNext(Channel channel) {
                    channel.setStatus(1);

                    String tags = "";
                    // Joins the tags with single spaces. For example, ["steel","iron"] builds
                    // "steel iron " and trim gives "steel iron". An empty list gives "".
                    for (String tag : channel.getTagsList())
                        tags = tags + tag + " ";

                    channel.setTags(tags.trim());
                    DB.addOrUpdateChannel(SingleChannelSyncService.this, channel);

                    finish(intent);
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                }
            });
        }
    }

    private void finish(Intent intent) {
        Intent i = new Intent("com.weltevia.ACTION_CHANNELS_SYNCED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        SingleChannelSyncStarterReceiver.completeWakefulIntent(intent);
        // stopSelf(int) stops the service only when the id matches the most recent start, so
        // queued newer requests keep it running. A missing extra gives -1, which never matches.
        stopSelf(intent.getIntExtra(START_ID, -1));
    }

    private void setError(Intent intent) {
        SingleChannelSyncStarterReceiver.completeWakefulIntent(intent);
        stopSelf(intent.getIntExtra(START_ID, -1));
    }

    public interface KEYS {
        public static final String CHANNEL_ID = "CHANNEL_ID";
        public static final String NOTIFY = "NOTIFY";
    }
}
