package com.weltevia.network.apis;

import com.weltevia.network.response_models.FileUploadResponse;
import com.weltevia.network.response_models.ImagesResponse;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import rx.Observable;

/**
 * Uploads of images and PDF files. type is what the upload is for ("message" or "profile").
 */
public interface ImagesApi {

    @Multipart
    @POST("/v1.1/images")
    Observable<ImagesResponse> uploadImage(@Part("file") TypedFile file, @Query("type") String type);

    @Multipart
    @POST("/v1.1/files")
    Observable<FileUploadResponse> uploadFile(@Part("file") TypedFile file, @Query("type") String type);
}
