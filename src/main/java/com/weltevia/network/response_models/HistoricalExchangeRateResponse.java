package com.weltevia.network.response_models;

/**
 * Daily exchange rates per currency, read from rates.
 */
public class HistoricalExchangeRateResponse {

    HistoricalExchangeRates rates;

    public HistoricalExchangeRates getRates() {
        return rates;
    }
}
