package com.weltevia.network.apis;

import com.weltevia.network.response_models.EmbedlyExtract;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Link preview (title, description, thumbnail) of a url. Used on
 * RequestHelper.getEmbedlyBuilder.
 */
public interface EmbedApi {

    /**
     * Runs on the calling thread and throws RetrofitError on failure.
     */
    @GET("/v1.1/extract")
    EmbedlyExtract extractSync(@Query("url") String url, @Query("key") String key);
}
