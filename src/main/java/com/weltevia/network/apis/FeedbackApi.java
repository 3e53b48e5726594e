/*
 * Retrofit interface with one POST whose JSON body and reply are both untyped Gson objects.
 */
package com.weltevia.network.apis;

import com.google.gson.JsonObject;

import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

/**
 * Sends the user's feedback text.
 */
public interface FeedbackApi {

    @POST("/v1.1/feedback")
    Observable<JsonObject> sendFeedback(@Body JsonObject body);
}
