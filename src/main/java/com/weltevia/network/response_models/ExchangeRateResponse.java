package com.weltevia.network.response_models;

/**
 * Today's exchange rates, read from rates.
 */
public class ExchangeRateResponse {

    ExchangeRates rates;

    public ExchangeRates getRates() {
        return rates;
    }
}
