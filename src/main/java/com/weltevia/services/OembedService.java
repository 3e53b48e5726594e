/*
 * Takes a stored message from an intent and finds the first web URL in its text. If no preview for
 * that URL is cached, it fetches the title, description and thumbnail through EmbedApi and caches
 * them. It then sends a local broadcast naming the message id. For OA-category messages the text
 * is read from the JSON body through CompanyMessageData. finish releases the wake lock held by
 * OembedPassthrough and is called once the message is skipped, found in the cache or processed.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;

import com.google.gson.Gson;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.EmbedApi;
import com.weltevia.network.response_models.EmbedlyExtract;
import com.weltevia.receivers.OembedPassthrough;
import com.weltevia.storage.controllers.OembedCache;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.oembed.Oembed;
import com.weltevia.utilities.LogUtil;
import com.weltevia.xmpp.models.CompanyMessageData;

public class OembedService extends IntentService {

    private EmbedApi api;
    private Intent intent;
    private SSMessage message;

    public OembedService() {
        super("UrlLinkifyService");
    }

    public OembedService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        api = new RequestHelper(getApplicationContext()).getEmbedlyBuilder().create(EmbedApi.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.intent = intent;
        // A missing extra gives null, and that message is skipped along with any message whose
        // type is not 1.
        message = (SSMessage) intent.getSerializableExtra(KEYS.MESSAGE);
        LogUtil.log("UrlLinking. Message " + message);
        if (message == null || message.MessageType != 1) finish();
        else {
            String text = message.Body;
            if (message.getCategory() == SSMessage.CATEGORIES.OA) {
                CompanyMessageData msg = new Gson().fromJson(message.Body, CompanyMessageData.class);
                text = msg.getText();
            }
            String url = getLink(text);
            LogUtil.log("UrlLinking. Url " + url);
            if (url == null) finish();
            else process(url);
        }
    }

    /**
     * Splits on single spaces and returns the first token that, as a whole, matches
     * Patterns.WEB_URL. For text of three words where only the second is a URL, the second word is
     * returned. Null text or no matching token returns null.
     */
    public static String getLink(String text) {
        if (text != null) {
            String[] split = text.split(" ");
            for (String s : split) {
                if (Patterns.WEB_URL.matcher(s).matches()) return s;
            }
            return null;
        } else return null;
    }

    private void process(String url) {
        // The cache is keyed by URL, so a URL already fetched is not requested again and no
        // broadcast is sent for it.
        Oembed data = OembedCache.get(this, url);
        if (data != null) {
            LogUtil.log("UrlLinking. Data exists in cache. " + data);
            finish();
        } else {
            // Any failure of the request, or of building the entry from its result, only finishes.
            // Nothing is cached and there is no retry.
            try {
                EmbedlyExtract result = api.extractSync(url, "YOUR_EMBEDLY_API_KEY");
                Oembed saved = new Oembed(url, result.getTitle(), result.getDescription(), result.getThumbnailUrl());
                OembedCache.save(this, saved);
                LogUtil.log("UrlLinking. Data added to cache. " + saved);
                notifyCacheUpdated();
                finish();
            } catch (Exception e) {
                finish();
            }
        }
    }

    private void notifyCacheUpdated() {
        Intent i = new Intent();
        i.setAction(KEYS.CACHE_UPDATED);
        // Listeners get the message id so they can refresh that message. The local broadcast only
        // reaches receivers in this app's process.
        i.putExtra(KEYS.MESSAGE_ID, message.Id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void finish() {
        OembedPassthrough.completeWakefulIntent(intent);
    }

    /**
     * Action and extra names shared by the senders and receivers of this service's intents.
     */
    public interface KEYS {

        public static final String CACHE_UPDATED = "com.weltevia.oembed.CACHE_UPDATED";
        public static final String MESSAGE = "MESSAGE";
        public static final String MESSAGE_ID = "MESSAGE_ID";
    }
}
