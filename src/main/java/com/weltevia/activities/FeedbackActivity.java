/*
 * Collects a free-text feedback message and posts it through FeedbackApi as a JSON object with a
 * single "message" property. onCreate builds the API proxy and wires the send button to
 * sendFeedback, which checks the text, subscribes to the request and keeps the subscription so
 * onDestroy can cancel it. A response shows a thank-you dialog whose Close button ends the screen,
 * and the Up arrow also closes it.
 */
package com.weltevia.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.FeedbackApi;
import com.weltevia.network.blueprints.MObserver;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedbackActivity extends BaseActivity {

    private ActionBar actionBar;
    private EditText etFeedback;
    private FeedbackApi api;
    /**
     * Holds only the most recent send; each tap replaces it, so onDestroy unsubscribes just the
     * latest request. Null until the first non-empty send.
     */
    private Subscription feedbackSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The FeedbackApi implementation is created from the builder that RequestHelper supplies,
        // once per screen, and reused for every send.
        api = new RequestHelper(this).getBuilder().create(FeedbackApi.class);
        etFeedback = (EditText) findViewById(R.id.etFeedback);
        findViewById(R.id.btnSendFeedback).setOnClickListener(v -> {sendFeedback();});
    }

    private void sendFeedback() {
        String text = etFeedback.getText().toString();
        // Only a zero-length message is rejected; whitespace-only text has length above zero and
        // is sent unchanged.
        if (text.length() == 0) {
            etFeedback.requestFocus();
            etFeedback.setError("Please enter your feedback here");
            return;
        }

        JsonObject requestData = new JsonObject();
        requestData.addProperty("message", text);

        // The request runs on a new thread and results return on the main thread, so the callbacks
        // can touch views and show the dialog. They are dropped once the screen is destroyed.
        feedbackSubscription = api.sendFeedback(requestData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<JsonObject>() {
                    @Override
                    public void onError(Throwable e) {
                        // The fallback toast appears only when the base observer's onError returns
                        // false.
                        if (!super.onError(e, getApplicationContext())) {
                            Toast.makeText(getApplicationContext(), "Failed sending feedback.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // Any response body counts as success; its content is not inspected.
                        showThankYouPopup();
                    }
                });
    }

    /**
     * Created lazily on first success and reused afterwards, so a repeated success shows the same
     * dialog instead of building another.
     */
    AlertDialog thankYouPopup;
    private void showThankYouPopup() {
        if (thankYouPopup == null) {
            thankYouPopup = new AlertDialog.Builder(this).create();
            thankYouPopup.setMessage(getString(R.string.dialog_message_feedback));
            thankYouPopup.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.close),
                    (dialog, which) -> {
                        // Dismissing before finish() closes the window while the activity is still
                        // alive.
                        thankYouPopup.dismiss();
                        finish();
                    }
            );
        }
        thankYouPopup.show();
    }

    @Override
    protected void onDestroy() {
        if (feedbackSubscription != null) {
            feedbackSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen, and the event is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
