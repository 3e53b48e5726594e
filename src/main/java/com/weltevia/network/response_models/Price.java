/*
 * Serializable price record for one product on one date. It holds a main value, high and low, plus
 * a parallel set of FOB figures read from value_fob, high_fob and low_fob. It can be filled by
 * Gson, by the full constructor, or copied from another Price.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Price implements Serializable {

    /**
     * Boxed, so it is null until set or deserialized.
     */
    Integer id;

    /**
     * Being Serializable, this field's type must also be Serializable; Product is.
     */
    Product product;

    Date date;

    /**
     * value, high and low are boxed Doubles, so null means the key was missing, and unboxing a
     * null getter result throws.
     */
    Double value;

    /**
     * The FOB figures are primitive doubles, so a missing key reads as 0.0 and cannot be told
     * apart from a real zero.
     */
    @SerializedName("value_fob")
    double fobValue;

    Double high;

    @SerializedName("high_fob")
    double fobHigh;

    Double low;

    @SerializedName("low_fob")
    double fobLow;

    public Price() {
    }

    /**
     * Assigns every field directly. The boxed arguments may be null, but the FOB arguments need
     * real numbers.
     */
    public Price(Integer id, Product product, Date date, Double value, double fobValue, Double high, double fobHigh, Double low, double fobLow) {
        this.id = id;
        this.product = product;
        this.date = date;
        this.value = value;
        this.fobValue = fobValue;
        this.high = high;
        this.fobHigh = fobHigh;
        this.low = low;
        this.fobLow = fobLow;
    }

    /**
     * Shallow copy: the copy shares the same Product and Date objects, so changing either one
     * through one Price also changes the other. Passing a null p throws.
     */
    public Price(Price p) {
        this.id = p.id;
        this.product = p.product;
        this.date = p.date;
        this.value = p.value;
        this.fobValue = p.fobValue;
        this.high = p.high;
        this.fobHigh = p.fobHigh;
        this.low = p.low;
        this.fobLow = p.fobLow;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * May return null; assigning it to a primitive double throws NullPointerException.
     */
    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    /**
     * Returns 0.0 when value_fob was absent.
     */
    public double getFobValue() {
        return fobValue;
    }

    public void setFobValue(double fobValue) {
        this.fobValue = fobValue;
    }

    public Double getHigh() {
        return high;
    }

    public void setHigh(Double high) {
        this.high = high;
    }

    public double getFobHigh() {
        return fobHigh;
    }

    public void setFobHigh(double fobHigh) {
        this.fobHigh = fobHigh;
    }

    public Double getLow() {
        return low;
    }

    public void setLow(Double low) {
        this.low = low;
    }

    public double getFobLow() {
        return fobLow;
    }

    public void setFobLow(double fobLow) {
        this.fobLow = fobLow;
    }

    /**
     * Prints the nested Product through its own toString, so one line can be long.
     */
    @Override
    public String
    toString() {
        return "Price{" +
                "id=" + id +
                ", product=" + product +
                ", date=" + date +
                ", value=" + value +
                ", fobValue=" + fobValue +
                ", high=" + high +
                ", fobHigh=" + fobHigh +
                ", low=" + low +
                ", fobLow=" + fobLow +
                '}';
    }

}
