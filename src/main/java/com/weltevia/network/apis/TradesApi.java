package com.weltevia.network.apis;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;
import com.weltevia.network.response_models.GetTradesResponse;
import com.weltevia.network.response_models.STradeRegion;
import com.weltevia.network.response_models.TradeDetails;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Brokerage trades, trade regions, and registering or subscribing to trades in a traders'
 * channel. The okhttp Response replies are what the callers observe, so the server should answer
 * those with an empty body.
 */
public interface TradesApi {

    /**
     * Lists are sent as repeated parameters; an empty region list means every region.
     */
    @GET("/v1.1/trades")
    Observable<GetTradesResponse> getTrades(@Query("product") String product, @Query("positions") List<String> positions,
                                            @Query("region_ids") List<Integer> regionIds, @Query("per_page") int perPage,
                                            @Query("page") int page);

    @GET("/v1.1/trades/{trade_id}")
    Observable<TradeDetails> getTrade(@Path("trade_id") Integer tradeId);

    @GET("/v1.1/trade_regions")
    Observable<List<STradeRegion>> getTradeRegions();

    @POST("/v1.1/channels/{channel_id}/trades")
    Observable<Response> registerTrade(@Path("channel_id") int channelId, @Body JsonObject body);

    /**
     * Form-encoded, because OkHttp refuses a POST without a body.
     */
    @FormUrlEncoded
    @POST("/v1.1/channels/{channel_id}/trade_subscriptions")
    Observable<Response> subscribeToTrade(@Path("channel_id") int channelId, @Field("trade_id") Integer tradeId);
}
