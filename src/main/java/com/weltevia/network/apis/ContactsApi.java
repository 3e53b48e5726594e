package com.weltevia.network.apis;

import com.squareup.okhttp.Response;
import com.weltevia.network.request.ContactsDeleteRequest;
import com.weltevia.network.request.ContactsSyncRequest;
import com.weltevia.network.response_models.ContactsResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

import rx.Observable;

/**
 * Address-book upload, the user's contacts and the (admin) deleted-contacts list. The okhttp
 * Response replies are what the callers observe, so the server should answer with an empty body.
 */
public interface ContactsApi {

    @POST("/v1.1/contacts/sync")
    Observable<Response> syncContacts(@Body ContactsSyncRequest request);

    @GET("/v1.1/contacts")
    Observable<ContactsResponse> myContacts();

    @GET("/v1.1/contacts/deleted")
    Observable<ContactsDeleteRequest> getDeletedContacts();

    @POST("/v1.1/contacts/deleted")
    Observable<Response> deleteContacts(@Body ContactsDeleteRequest request);

    @POST("/v1.1/contacts/restored")
    Observable<Response> revertDeletedContacts(@Body ContactsDeleteRequest request);
}
