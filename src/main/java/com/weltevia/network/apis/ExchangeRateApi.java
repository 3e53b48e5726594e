package com.weltevia.network.apis;

import com.weltevia.network.response_models.ExchangeRateResponse;
import com.weltevia.network.response_models.HistoricalExchangeRateResponse;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

/**
 * Current and historical exchange rates.
 */
public interface ExchangeRateApi {

    @GET("/v1.1/exchange_rates")
    Observable<ExchangeRateResponse> getExchangeRate();

    /**
     * Daily rates from the given time (epoch seconds) up to today.
     */
    @GET("/v1.1/exchange_rates/historical")
    Observable<HistoricalExchangeRateResponse> getHistoricalExchangeRates(@Query("since") long since);
}
