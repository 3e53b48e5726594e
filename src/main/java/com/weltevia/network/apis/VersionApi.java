/*
 * Retrofit interface with a single GET endpoint; each call returns an RxJava Observable that emits
 * the parsed VersionResponse when subscribed.
 */
package com.weltevia.network.apis;

import com.weltevia.network.response_models.VersionResponse;

import retrofit.http.GET;

import rx.Observable;

public interface VersionApi {

    @GET("/v1.1/versions")
    Observable<VersionResponse> getCurrentVersion();
}
