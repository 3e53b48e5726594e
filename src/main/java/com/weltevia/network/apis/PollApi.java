package com.weltevia.network.apis;

import com.weltevia.network.response_models.PollResultsWrapper;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;

/**
 * Poll answers and results.
 */
public interface PollApi {

    /**
     * body goes through Gson like any other body, so "{}" arrives as the JSON string "\"{}\"".
     */
    @POST("/v1.1/polls/options/{option_id}/answer")
    Observable<Response> answerPoll(@Path("option_id") int optionId, @Body String body);

    @GET("/v1.1/polls/{poll_id}/results")
    Observable<PollResultsWrapper> getPollResult(@Path("poll_id") int pollId);
}
