/*
 * Models one trade listing as Gson deserializes it, with its product and customer held as small
 * inner objects. Most fields are read-only; only remarks, packaging, origin and port have setters.
 * Several getters alias the same field: getProduct and getDefaultProduct both return product, and
 * each is/get pair returns the same flag. getCompany flattens the customer object into a plain
 * string.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Trade implements Serializable {

    /**
     * Non-static inner class holding the id and name of the default_product object; its int id
     * reads as 0 when the JSON omits it.
     */
    public class TTradeProduct implements Serializable {
        int id;
        String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Holds only the customer's company name.
     */
    public class TTradeCustomer implements Serializable {
        String company;

        public String getCompany() {
            return company;
        }
    }

    @SerializedName("reference_number")
    private String referenceNumber;

    private String remarks;
    private String packaging;

    @SerializedName("current_status")
    private String currentStatus;

    private String origin;
    private String port;
    @SerializedName("default_product")
    private TTradeProduct product;

    private TTradeCustomer customer;

    /**
     * A boxed Integer, so a missing id stays null instead of 0; callers that unbox it must check
     * for null first.
     */
    @SerializedName("id")
    private Integer id;
    @SerializedName("is_published")
    private boolean isPublished;

    @SerializedName("trade_term")
    private String tradeTerm;
    @SerializedName("position")
    private String position;

    @SerializedName("show_customer_company")
    private boolean showCustomerCompany;
    /**
     * This long passes through untouched; no unit conversion happens in this class.
     */
    @SerializedName("valid_till_ts")
    private long validTillTs;

    public TTradeProduct getProduct() {
        return product;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public boolean isShowCustomerCompany() {
        return showCustomerCompany;
    }


    public String getPort() {
        return port;
    }

    public String getOrigin() {
        return origin;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getPackaging() {
        return packaging;
    }

    public TTradeCustomer getCustomer() {
        return customer;
    }


    public String getCurrentStatus() {
        return currentStatus;
    }


    public TTradeProduct getDefaultProduct() {
        return product;
    }


    public Integer getId() {
        return id;
    }

    public boolean getPublished() {
        return isPublished;
    }


    public String getTradeTerm() {
        return tradeTerm;
    }

    public String getPosition() {
        return position;
    }


    public String getReferenceNumber() {
        return referenceNumber;
    }


    public boolean getShowCustomerCompany() {
        return showCustomerCompany;
    }

    public long getValidTillTs() {
        return validTillTs;
    }

    /**
     * Returns an empty string when customer is null, so callers need no null check in that case. A
     * customer whose company is absent still yields null.
     */
    public String getCompany() {
        return customer != null ? customer.getCompany() : "";
    }

    public void  setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
