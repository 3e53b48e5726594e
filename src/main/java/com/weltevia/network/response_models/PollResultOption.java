package com.weltevia.network.response_models;

/**
 * One poll option with its share of the answers in percent (0 to 100).
 */
public class PollResultOption {

    String option;

    double ratio;

    public String getOption() {
        return option;
    }

    public double getRatio() {
        return ratio;
    }
}
