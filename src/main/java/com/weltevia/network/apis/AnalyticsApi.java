package com.weltevia.network.apis;

import com.weltevia.network.request.PageDetail;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

/**
 * Logs a page view on the server.
 */
public interface AnalyticsApi {

    @POST("/v1.1/analytics/pages")
    Observable<Response> logTime(@Body PageDetail pageDetail);
}
