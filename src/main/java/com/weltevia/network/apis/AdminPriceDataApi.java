package com.weltevia.network.apis;

import com.squareup.okhttp.Response;
import com.weltevia.network.request.ExWorksRequest;
import com.weltevia.network.request.FobRequest;
import com.weltevia.network.request.ProductDescriptionRequest;

import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

/**
 * Admin uploads of product descriptions and daily ex-works and FOB prices. The replies are
 * typed as the okhttp Response the caller observes, so the server should answer with an empty
 * body.
 */
public interface AdminPriceDataApi {

    @POST("/v1.1/admin/products/descriptions")
    Observable<Response> updateProductDescription(@Body ProductDescriptionRequest request);

    @POST("/v1.1/admin/prices/exworks")
    Observable<Response> updatePriceDataExWorks(@Body ExWorksRequest request);

    @POST("/v1.1/admin/prices/fob")
    Observable<Response> updatePriceDataFob(@Body FobRequest request);
}
