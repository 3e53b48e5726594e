/*
 * Serializable product record, read by Gson with paired default and Chinese fields for name, unit,
 * description and document, and holding its PricesResponse. Equality and hashing use only id, so
 * collections treat products with the same id as one. A historical exchange-rate map can also be
 * attached through its own setter.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class Product implements Serializable {

    /**
     * Starts at -1, so products made with the no-arg constructor and never given an id all compare
     * equal to each other.
     */
    Integer id = -1;

    String name;

    /**
     * Each _cn key holds the counterpart of the unsuffixed field, for example name_cn beside name.
     */
    @SerializedName("name_cn")
    String nameCn;

    String unit;

    @SerializedName("unit_cn")
    String unitCn;

    /**
     * Read from the JSON key prices, so it is null when the response carries none.
     */
    @SerializedName("prices")
    PricesResponse pricesResponse;

    String description;

    @SerializedName("description_cn")
    String descriptionCn;

    /**
     * document and document_cn are read as strings; nothing in this class parses or checks them.
     */
    @SerializedName("document")
    String documentUrl;

    @SerializedName("document_cn")
    String documentUrlCn;

    @SerializedName("document_cn_filename")
    String documentNameCn;

    @SerializedName("document_filename")
    String documentName;

    /**
     * long sizes default to 0 when the key is absent, which is the same as a real empty file.
     */
    @SerializedName("document_cn_filesize")
    long documentSizeCn;

    @SerializedName("document_filesize")
    long documentSize;

    /**
     * Not annotated, so Gson would map it from the key historicalExchangeRate. toString leaves it
     * out.
     */
    private Map<String, Double> historicalExchangeRate;

    public Product() {
    }

    /**
     * The other fields stay null and the sizes stay 0.
     */
    public Product(Integer id) {
        this.id = id;
    }

    public Product(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Product(Integer id, String name, String unit) {
        this.id = id;
        this.name = name;
        this.unit = unit;
    }

    public Product(Integer id, String name, String nameCn, String unit, String unitCn) {
        this.id = id;
        this.name = name;
        this.nameCn = nameCn;
        this.unit = unit;
        this.unitCn = unitCn;
    }

    public PricesResponse getPricesResponse() {
        return pricesResponse;
    }

    public void setPricesResponse(PricesResponse pricesResponse) {
        this.pricesResponse = pricesResponse;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Changing id on a product already stored in a HashSet or HashMap breaks later lookups,
     * because its hash changes. A null id makes equals and hashCode throw.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public String getUnitCn() {
        return unitCn;
    }

    public void setUnitCn(String unitCn) {
        this.unitCn = unitCn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionCn() {
        return descriptionCn;
    }

    public void setDescriptionCn(String descriptionCn) {
        this.descriptionCn = descriptionCn;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public String getDocumentUrlCn() {
        return documentUrlCn;
    }

    public void setDocumentUrlCn(String documentUrlCn) {
        this.documentUrlCn = documentUrlCn;
    }

    public String getDocumentNameCn() {
        return documentNameCn;
    }

    public void setDocumentNameCn(String documentNameCn) {
        this.documentNameCn = documentNameCn;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public long getDocumentSizeCn() {
        return documentSizeCn;
    }

    public void setDocumentSizeCn(long documentSizeCn) {
        this.documentSizeCn = documentSizeCn;
    }

    public long getDocumentSize() {
        return documentSize;
    }

    public void setDocumentSize(long documentSize) {
        this.documentSize = documentSize;
    }

    @Override
    public String
    toString() {
        // Prints the two document sizes inside quotes, like the string fields.
        return "Product{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", nameCn='" + nameCn + '\'' +
                ", unit='" + unit + '\'' +
                ", unitCn='" + unitCn + '\'' +
                ", pricesResponse=" + pricesResponse +
                ", description='" + description + '\'' +
                ", descriptionCn='" + descriptionCn + '\'' +
                ", documentUrl='" + documentUrl + '\'' +
                ", documentUrlCn='" + documentUrlCn + '\'' +
                ", documentNameCn='" + documentNameCn + '\'' +
                ", documentName='" + documentName + '\'' +
                ", documentSizeCn='" + documentSizeCn + '\'' +
                ", documentSize='" + documentSize + '\'' +
                '}';
    }

    /**
     * Equal only when the classes match exactly and the ids match; name, unit and the other fields
     * are ignored. For example, Product(5, "A") equals Product(5, "B").
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Product product = (Product) o;

        // Throws NullPointerException when this product's id is null.
        return id.equals(product.id);

    }

    /**
     * Uses the same id as equals, so equal products always land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Stores the given map reference without copying it.
     */
    public void setHistoricalExchangeRate(Map<String, Double> historicalExchangeRate){
        this.historicalExchangeRate = historicalExchangeRate;
    }

    public Map<String, Double> getHistoricalExchangeRate() {
        return historicalExchangeRate;
    }
}
