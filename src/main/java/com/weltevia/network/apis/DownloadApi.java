package com.weltevia.network.apis;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

/**
 * Fetches a file as raw bytes. Used on RequestHelper.getDownloadBuilder: the url is appended to
 * the image host unencoded, and an absolute url is fetched as it is.
 */
public interface DownloadApi {

    @GET("/{url}")
    Observable<Response> downloadFile(@Path(value = "url", encode = false) String url);
}
