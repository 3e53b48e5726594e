/*
 * Models the detailed view of a trade, where Gson fills most attributes as lists, plus helpers
 * that turn raw values into display strings. getOrigins(CountriesProvider) maps the stored ISO
 * codes to country names, getShipmentDates formats timestamps given in seconds as dd/MM/yyyy, and
 * getQuantitiesFormatted renders each min-max range with its unit. The other getters return the
 * stored lists and values unchanged.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;
import com.weltevia.utilities.CountriesProvider;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TradeDetails implements Serializable {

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

    public class TTradeCustomer implements Serializable {
        String company;

        public String getCompany() {
            return company;
        }
    }

    public class TTradeQuantity implements Serializable {
        double max;
        double min;
        String unit;

        public double getMax() {
            return max;
        }

        public double getMin() {
            return min;
        }

        public String getUnit() {
            return unit;
        }
    }

    @SerializedName("reference_number")
    private String referenceNumber;

    /**
     * Despite the field name, this list is filled from the JSON key packaging_notes, and
     * getRemarks returns it.
     */
    @SerializedName("packaging_notes")
    private List<String> remarks;
    @SerializedName("packaging_types")
    private List<String> packagingTypes;
    @SerializedName("trade_terms")
    private List<String> tradeTerms;
    @SerializedName("pickup_gplace_names")
    private List<String> ports;
    @SerializedName("origin_countries")
    private List<String> origins;

    @SerializedName("current_status")
    private String currentStatus;

    @SerializedName("default_product")
    private TTradeProduct product;

    private TTradeCustomer customer;

    @SerializedName("id")
    private Integer id;
    @SerializedName("is_published")
    private boolean isPublished;
    @SerializedName("company_channel_id")
    private int channelId;


    @SerializedName("position")
    private String position;

    @SerializedName("show_customer_company")
    private boolean showCustomerCompany;
    @SerializedName("valid_till_ts")
    private long validTillTs;
    /**
     * Raw timestamps in seconds; getShipmentDates converts them, and no getter returns them as
     * numbers.
     */
    @SerializedName("shipment_date_tss")
    private List<Long> shipmentDates;

    private List<TTradeQuantity> quantities;

    public TTradeProduct getProduct() {
        return product;
    }

    public List<TTradeQuantity> getQuantities() {
        return quantities;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public boolean isShowCustomerCompany() {
        return showCustomerCompany;
    }

    public int getChannelId() {
        return channelId;
    }


    public List<String> getRemarks() {
        return remarks;
    }

    public List<String> getPackagingTypes() {
        return packagingTypes;
    }


    public TTradeCustomer getCustomer() {
        return customer;
    }


    public String getCurrentStatus() {
        return currentStatus;
    }


    public Integer getId() {
        return id;
    }


    public String getPosition() {
        return position;
    }


    public String getReferenceNumber() {
        return referenceNumber;
    }


    public long getValidTillTs() {
        return validTillTs;
    }

    public List<String> getTradeTerms() {
        return tradeTerms;
    }

    public List<String> getPorts() {
        return ports;
    }

    /**
     * Looks up each ISO code in the provider and keeps only the codes that resolve to a non-null
     * name, in their original order. For example, codes [A, B] where only A is known yield one
     * name. The loop needs origins to be non-null, or it throws NullPointerException.
     */
    public List<String> getOrigins(CountriesProvider provider) {
        List<String> s = new ArrayList<>();
        for(String o : origins) {
            String c = provider.getCountryNameByIso(o);
            if(c!=null) {
                s.add(c);
            }
        }

        return s;
    }

    public List<String> getOrigins() {
        return origins;
    }

    public List<String> getShipmentDates() {
        List<String> dates = new ArrayList<>();
        // A new formatter is built on each call and uses the JVM's default time zone, so the same
        // timestamp can print as a different day in different zones.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // timestamps are in seconds
        for(Long l: shipmentDates) {
            // Multiplying by 1000 turns seconds into the milliseconds that Date expects: 86400
            // becomes 86400000, which prints as 02/01/1970 in UTC.
            dates.add(sdf.format(new Date(l * 1000)));
        }
        return dates;
    }

    public List<String> getQuantitiesFormatted() {
        List<String> s = new ArrayList<>();
        for(TTradeQuantity q : quantities) {
            // The doubles print through Double.toString, so min 5, max 10 and unit MT give
            // "5.0-10.0 MT"; a null unit prints as null.
            s.add(q.getMin() + "-" + q.getMax() + " " + q.getUnit());
        }
        return s;
    }

}
