package com.weltevia.network.response_models;

import java.io.Serializable;

/**
 * A product's price summary, read from stats. Serializable because Product carries it.
 */
public class PricesResponse implements Serializable {

    Stats stats;

    public Stats getStats() {
        return stats;
    }
}
