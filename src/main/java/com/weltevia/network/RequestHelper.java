package com.weltevia.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.utilities.DeveloperControl;

import java.io.IOException;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Builds the Retrofit adapters: the main API with the stored token, the file download host and the
 * link-preview extract service. Hosts come from DeveloperControl on every call.
 */
public class RequestHelper {

    /**
     * Dates are written as ISO 8601. Reading also accepts any other ISO 8601 form (such as
     * "2017-05-01T10:00:00Z" or "2017-05-01"), which Gson falls back to when the pattern fails.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private final Context context;

    public RequestHelper(Context context) {
        this.context = context;
    }

    /**
     * Main API. The token is read from UserPreferences for each request, so an adapter built
     * before login sends it once it is stored. No header is sent while there is no token.
     */
    public RestAdapter getBuilder() {
        return new RestAdapter.Builder()
                .setEndpoint(DeveloperControl.getBaseUrl(context))
                .setConverter(new GsonConverter(GSON))
                .setClient(new OkClient())
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        String token = new UserPreferences(context).getToken();
                        if (token != null) request.addHeader("Authorization", "Token " + token);
                    }
                })
                .build();
    }

    /**
     * File downloads on the image host. DownloadApi appends its url to the host, so a relative
     * path is fetched from the image host, while an absolute url (it contains a second
     * "http://" or "https://") is fetched as it is.
     */
    public RestAdapter getDownloadBuilder() {
        return new RestAdapter.Builder()
                .setEndpoint(DeveloperControl.getImageUrl(context))
                .setClient(new OkClient() {
                    @Override
                    public Response execute(Request request) throws IOException {
                        String url = request.getUrl();
                        int i = Math.max(url.lastIndexOf("http://"), url.lastIndexOf("https://"));
                        if (i > 0) {
                            request = new Request(request.getMethod(), url.substring(i), request.getHeaders(), request.getBody());
                        }
                        return super.execute(request);
                    }
                })
                .build();
    }

    /**
     * Link-preview extract service, served by the same backend as the main API. It takes its key
     * as a parameter, so no token is sent.
     */
    public RestAdapter getEmbedlyBuilder() {
        return new RestAdapter.Builder()
                .setEndpoint(DeveloperControl.getBaseUrl(context))
                .setConverter(new GsonConverter(GSON))
                .setClient(new OkClient())
                .build();
    }
}
