package com.weltevia.network.response_models;

import java.util.List;

/**
 * Products read from products. The exchange rates are not in the reply: callers attach them
 * after a separate request.
 */
public class ProductsResponse {

    List<Product> products;

    transient ExchangeRates exchangeRates;

    transient HistoricalExchangeRates historicalExchangeRates;

    public List<Product> getProducts() {
        return products;
    }

    public ExchangeRates getExchangeRates() {
        return exchangeRates;
    }

    public void setExchangeRates(ExchangeRates exchangeRates) {
        this.exchangeRates = exchangeRates;
    }

    public HistoricalExchangeRates getHistoricalExchangeRates() {
        return historicalExchangeRates;
    }

    public void setHistoricalExchangeRates(HistoricalExchangeRates historicalExchangeRates) {
        this.historicalExchangeRates = historicalExchangeRates;
    }
}
