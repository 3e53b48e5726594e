/*
 * Two Retrofit endpoints share one path and differ by HTTP method: the POST sends a DraftRequest
 * body and returns a DraftIdResponse, while the GET takes no parameters.
 */
package com.weltevia.network.apis;

import com.weltevia.network.request.DraftRequest;
import com.weltevia.network.response_models.DraftIdResponse;
import com.weltevia.network.response_models.DraftQueryResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

import rx.Observable;

/**
 * Draft quotes kept on the server.
 */
public interface DraftsApi {

    /**
     * The call runs only when the returned Observable is subscribed.
     */
    @POST("/v1.1/drafts")
    Observable<DraftIdResponse> uploadDraft(@Body DraftRequest request);

    @GET("/v1.1/drafts")
    Observable<DraftQueryResponse> queryDraft();
}
