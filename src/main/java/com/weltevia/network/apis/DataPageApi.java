package com.weltevia.network.apis;

import com.weltevia.network.response_models.ReferralCode;

import retrofit.http.GET;

import rx.Observable;

/**
 * The user's referral link for invitations.
 */
public interface DataPageApi {

    @GET("/v1.1/referral_code")
    Observable<ReferralCode> getReferralCode();
}
