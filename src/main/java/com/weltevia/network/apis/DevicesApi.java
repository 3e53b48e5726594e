package com.weltevia.network.apis;

import com.weltevia.network.request.DeviceInfo;
import com.weltevia.network.response_models.Status;

import retrofit.http.Body;
import retrofit.http.PUT;

import rx.Observable;

/**
 * Registers this device's push ids with the server.
 */
public interface DevicesApi {

    @PUT("/v1.1/devices")
    Observable<Status> updatePushInfo(@Body DeviceInfo deviceInfo);
}
