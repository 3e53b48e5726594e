/*
 * One Retrofit GET, whose reply is delivered through an RxJava Observable.
 */
package com.weltevia.network.apis;

import com.weltevia.network.response_models.ProfileResponse;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

/**
 * Another user's record by id.
 */
public interface UsersApi {

    /**
     * The int id is written into the path as its decimal text.
     */
    @GET("/v1.1/users/{user_id}")
    Observable<ProfileResponse> getUserProfile(@Path("user_id") int userId);
}
