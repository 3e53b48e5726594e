/*
 * Downloads the followed channels from the companies API, stores each one locally and makes sure
 * each has a conversation, then announces completion. The response wrapper is flattened into one
 * emission per channel, so onNext runs once for each channel. onCompleted or onError ends the run
 * through finish, which sends a local broadcast, releases the wakeful intent saved in the intent
 * field and stops the service.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.CompaniesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_wrappers.ChannelWrapper;
import com.weltevia.receivers.ChannelsSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;

import java.util.Date;

import rx.Observable;
import rx.functions.Func1;

public class ChannelsSyncService extends IntentService {
    private Intent intent;
    private CompaniesApi companiesApi;

    public ChannelsSyncService() {
        super("ChannelsSyncService");
    }

    public ChannelsSyncService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RequestHelper rh = new RequestHelper(this);
        companiesApi = rh.getBuilder().create(CompaniesApi.class);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        intent = i;
        // flatMap turns one ChannelWrapper into a stream of its channels, so an empty list gives
        // no onNext calls and goes straight to onCompleted.
        companiesApi.getFollowedChannels().flatMap(new Func1<ChannelWrapper, Observable<Channel>>() {
            @Override
            public Observable<Channel> call(ChannelWrapper channelWrapper) {
                return Observable.from(channelWrapper.getData());
            }
        }).subscribe(new MObserver<Channel>() {
            @Override
            public void onError(Throwable e) {
                finish();

            }

            @Override
            public void onNext(Channel channel) {
                channel.setStatus(1);

                // Tags are joined with single spaces and the trailing space is trimmed. For
                // example, tags a and b give "a b", and an empty list gives an empty string.
                String tags = "";
                for (String tag :
                        channel.getTagsList()) {
                    tags += tag + " ";
                }
                channel.setTags(tags.trim());

                DB.addOrUpdateChannel(ChannelsSyncService.this, channel);

                Conversation convo = DB.getConversationByReferenceId(ChannelsSyncService.this, Conversation.CATEGORIES.OA, channel.getId());
                // A conversation is created only when none exists for this channel id in the OA
                // category, so repeated syncs add no duplicates.
                if (convo == null) {
                    Conversation conversation = new Conversation(null, Conversation.CATEGORIES.OA, channel.getId().intValue(), true, ChannelsSyncService.this.getString(com.weltevia.R.string.official_account_follow_message), new Date(), 0);
                    DB.addConversation(ChannelsSyncService.this, conversation);
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                finish();
            }
        });
    }

    private void finish() {
        Intent i1 = new Intent("com.weltevia.ACTION_CHANNELS_SYNCED");

        LocalBroadcastManager.getInstance(ChannelsSyncService.this).sendBroadcast(i1);
        ChannelsSyncStarterReceiver.completeWakefulIntent(intent);
        stopSelf();
    }

}
