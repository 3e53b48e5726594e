/*
 * Sends one page-view log to the analytics API for each intent carrying a PAGE extra, then
 * releases the wakeful intent and stops the service. onCreate builds the API client once.
 * onHandleIntent stores the intent and page in fields, so finish can release that same intent
 * after the request ends.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AnalyticsApi;
import com.weltevia.network.request.PageDetail;
import com.weltevia.receivers.AnalyticsStarterReceiver;

import retrofit.client.Response;

import rx.functions.Action1;

public class AnalyticsLogService extends IntentService {

    private String page;
    private Intent intent;

    private com.weltevia.network.apis.AnalyticsApi analyticsApi;

    public AnalyticsLogService() {
        super("AnalyticsLogService");
    }


    public AnalyticsLogService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RequestHelper rh = new RequestHelper(this);
        analyticsApi = rh.getBuilder().create(com.weltevia.network.apis.AnalyticsApi.class);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        intent = i;
        // A missing PAGE extra skips the request but still releases the wake lock held by the
        // starter receiver.
        page = i.getStringExtra(KEYS.PAGE);
        if (page == null) {
            finish();
            return;
        }
        // finish runs from the response and error callbacks, so the wakeful intent is held until
        // the request succeeds or fails.
        analyticsApi.logTime(new PageDetail(page)).subscribe(new Action1<Response>() {
            @Override
            public void call(Response response) {
                finish();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                finish();
            }
        });
    }

    /**
     * Shared end step for the null-page path and both request callbacks. It reads the intent
     * field, so it must run after onHandleIntent has set it.
     */
    private void finish() {
        AnalyticsStarterReceiver.completeWakefulIntent(intent);
        stopSelf();
    }

    public interface KEYS {

        String PAGE = "PAGE";
    }
}
