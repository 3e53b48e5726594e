package com.weltevia.network.apis;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;
import com.weltevia.network.request.TradeProductsWrapper;
import com.weltevia.network.request_models.ProfileBulkRequest;
import com.weltevia.network.response_models.BulkProfileResponse;
import com.weltevia.network.response_models.IndustryTypeWrapper;
import com.weltevia.network.response_models.ProfileResponse;
import com.weltevia.network.response_models.RolesWrapper;
import com.weltevia.storage.models.User;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import rx.Observable;

/**
 * Profiles: the user's own, other users', industries, trade roles and the user's trade products.
 * The okhttp Response replies are what the callers observe, so the server should answer those
 * with an empty body.
 */
public interface ProfileApi {

    @GET("/v1.1/profiles/me")
    Observable<ProfileResponse> getMyProfile();

    @GET("/v1.1/profiles/{user_id}")
    Observable<ProfileResponse> getUserProfile(@Path("user_id") String userId);

    /**
     * Same reply as getUserProfile; the server also counts a profile view.
     */
    @GET("/v1.1/profiles/{user_id}?track_view=true")
    Observable<ProfileResponse> getUserProfileTrackView(@Path("user_id") int userId);

    @POST("/v1.1/profiles/bulk")
    Observable<BulkProfileResponse> getUserProfilesBulk(@Body ProfileBulkRequest request);

    @GET("/v1.1/industries")
    Observable<IndustryTypeWrapper> getIndustryTypes();

    @GET("/v1.1/roles")
    Observable<RolesWrapper> getRoles();

    @PUT("/v1.1/profiles/me")
    Observable<Response> updateProfile(@Body User user);

    /**
     * Changes only the fields present in body.
     */
    @PATCH("/v1.1/profiles/me")
    Observable<Response> updateProfileWithJson(@Body JsonObject body);

    /**
     * Replaces the user's trade products and answers with the updated user.
     */
    @PUT("/v1.1/profiles/me/preference_products")
    Observable<User> updateRoles(@Body TradeProductsWrapper products);
}
