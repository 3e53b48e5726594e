/*
 * Describes one subscription plan as Gson maps it from JSON: its cost, credit counts, renewal days
 * and threshold, an id, names in two variants and a braintree_plan_id string. Each setter stores
 * its value and each getter returns it unchanged, with no checks and no derived values.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

public class SubscriptionPlan {
    @SerializedName("cost_per_plan")
    public double costPerPlan;
    @SerializedName("credits_cross_use")
    public int creditsCrossUse;
    /**
     * This is a primitive int, so a plan whose JSON omits id reads back as 0 rather than null.
     */
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("name_cn")
    public String nameCn;
    /**
     * renewCredits, renewDays and renewThreshold are independent ints; nothing here links them or
     * checks their range.
     */
    @SerializedName("renew_credits")
    public int renewCredits;
    @SerializedName("renew_days")
    public int renewDays;
    /**
     * Unlike the other fields it is package-private, so code outside this package must go through
     * getBraintreePlanId and setBraintreePlanId.
     */
    @SerializedName("braintree_plan_id")
    String braintreePlanId;
    @SerializedName("renew_threshold")
    public int renewThreshold;

    public double getCostPerPlan() {
        return costPerPlan;
    }

    public void setCostPerPlan(double costPerPlan) {
        this.costPerPlan = costPerPlan;
    }

    public int getCreditsCrossUse() {
        return creditsCrossUse;
    }

    public void setCreditsCrossUse(int creditsCrossUse) {
        this.creditsCrossUse = creditsCrossUse;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public int getRenewCredits() {
        return renewCredits;
    }

    public void setRenewCredits(int renewCredits) {
        this.renewCredits = renewCredits;
    }

    public int getRenewDays() {
        return renewDays;
    }

    public void setRenewDays(int renewDays) {
        this.renewDays = renewDays;
    }

    public int getRenewThreshold() {
        return renewThreshold;
    }

    public void setRenewThreshold(int renewThreshold) {
        this.renewThreshold = renewThreshold;
    }

    public String getBraintreePlanId() {
        return braintreePlanId;
    }

    public void setBraintreePlanId(String braintreePlanId) {
        this.braintreePlanId = braintreePlanId;
    }

    /**
     * Wraps the three string fields in single quotes, so a null name prints as 'null' inside the
     * quotes; every numeric field prints without quotes.
     */
    @Override
    public String toString() {
        return "SubscriptionPlan{" +
                "costPerPlan=" + costPerPlan +
                ", creditsCrossUse=" + creditsCrossUse +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", nameCn='" + nameCn + '\'' +
                ", renewCredits=" + renewCredits +
                ", renewDays=" + renewDays +
                ", braintreePlanId='" + braintreePlanId + '\'' +
                ", renewThreshold=" + renewThreshold +
                '}';
    }
}
