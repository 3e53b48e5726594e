package com.weltevia.network.apis;

import com.squareup.okhttp.Response;
import com.weltevia.network.request.ForgotPasswordRequest;
import com.weltevia.network.request.LoginRequest;
import com.weltevia.network.request.LogoutRequest;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.ResetPasswordRequest;
import com.weltevia.network.request.VerifyRequest;
import com.weltevia.network.response_models.ForgotPasswordResponse;
import com.weltevia.network.response_models.LoginResponse;
import com.weltevia.network.response_models.RegisterData;
import com.weltevia.network.response_models.RegisterResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

/**
 * Retrofit endpoints for sign-up, verification, login, password reset and logout.
 */
public interface AccessApi {

    /**
     * A 404 means the number is free; any 2xx means it is taken. The okhttp Response type is what
     * the caller observes: Retrofit runs a non-empty body through Gson, so the server should answer
     * with an empty body.
     */
    @GET("/v1.1/access/phone_numbers")
    Observable<Response> checkPhoneNumberUniquness(@Query("phone_number") String phoneNumber);

    @POST("/v1.1/access/login")
    Observable<LoginResponse> login(@Body LoginRequest request);

    @POST("/v1.1/access/register")
    Observable<RegisterResponse> register(@Body RegisterRequest request);

    @POST("/v1.1/access/verify")
    Observable<LoginResponse> verify(@Body VerifyRequest request);

    @POST("/v1.1/access/resend_otp")
    Observable<RegisterResponse> resendOtp(@Body RegisterData registerData);

    @POST("/v1.1/access/forgot_password")
    Observable<ForgotPasswordResponse> forgotPassword(@Body ForgotPasswordRequest request);

    @POST("/v1.1/access/reset_password")
    Observable<Void> resetPassword(@Body ResetPasswordRequest request);

    @POST("/v1.1/access/logout")
    Observable<Void> logout(@Body LogoutRequest request);
}
