package com.weltevia.network.apis;

import com.weltevia.network.response_models.PortsResponse;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

/**
 * Ports whose name matches the typed text.
 */
public interface PortsApi {

    @GET("/v1.1/ports")
    Observable<PortsResponse> getFilteredPorts(@Query("search") String search);
}
