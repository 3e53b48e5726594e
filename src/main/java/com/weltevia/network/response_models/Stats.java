/*
 * Holds price statistics that Gson maps from JSON through @SerializedName: a plain and an fob
 * variant of the change, the latest high and low, and today's and yesterday's averages, plus two
 * date strings kept as text. Values come in from Gson or from the six-argument constructor and
 * setters, and go out through getters and toString. Nothing is computed here.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Stats implements Serializable{

    double change;
    @SerializedName("change_fob")
    double fobChange;

    @SerializedName("latest_high")
    double high;
    @SerializedName("latest_high_fob")
    double fobHigh;

    @SerializedName("latest_low")
    double low;
    @SerializedName("latest_low_fob")
    double fobLow;

    /**
     * The four average fields and the two dates have getters but no setters, so only
     * deserialization fills them.
     */
    @SerializedName("today_average")
    double currentPrice;
    @SerializedName("today_average_fob")
    double currentPriceFob;

    @SerializedName("yesterday_average")
    double previousPrice;
    @SerializedName("yesterday_average_fob")
    double previousPriceFob;


    @SerializedName("latest_date")
    String latestDate;

    @SerializedName("yesterday_date")
    String previousDate;

    public String getLatestDate() {
        return latestDate;
    }

    public String getPreviousDate() {
        return previousDate;
    }

    /**
     * Sets only the change, high and low pairs, so the four average fields stay 0.0 and both dates
     * stay null.
     */
    public Stats(double change, double fobChange, double high, double fobHigh, double low, double fobLow) {
        this.change = change;
        this.fobChange = fobChange;
        this.high = high;
        this.fobHigh = fobHigh;
        this.low = low;
        this.fobLow = fobLow;
    }

    /**
     * Used when building an instance field by field; every double starts at 0.0 and the dates
     * start at null.
     */
    public Stats() {

    }

    public void setChange(double change) {
        this.change = change;
    }

    public double getFobChange() {
        return fobChange;
    }

    public void setFobChange(double fobChange) {
        this.fobChange = fobChange;
    }

    public double getHigh() {
        return high;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public double getFobHigh() {
        return fobHigh;
    }

    public void setFobHigh(double fobHigh) {
        this.fobHigh = fobHigh;
    }

    public double getLow() {
        return low;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public double getFobLow() {
        return fobLow;
    }

    public void setFobLow(double fobLow) {
        this.fobLow = fobLow;
    }

    public double getCurrentPrice() {
        return currentPrice;
    }

    public double getCurrentPriceFob() {
        return currentPriceFob;
    }

    public double getPreviousPrice() {
        return previousPrice;
    }

    public double getPreviousPriceFob() {
        return previousPriceFob;
    }

    /**
     * Prints all ten numeric fields but neither date string.
     */
    @Override
    public String toString() {
        return "Stats{" +
                "change=" + change +
                ", fobChange=" + fobChange +
                ", high=" + high +
                ", fobHigh=" + fobHigh +
                ", low=" + low +
                ", fobLow=" + fobLow +
                ", currentPrice=" + currentPrice +
                ", currentPriceFob=" + currentPriceFob +
                ", previousPrice=" + previousPrice +
                ", previousPriceFob=" + previousPriceFob +
                '}';
    }
}
