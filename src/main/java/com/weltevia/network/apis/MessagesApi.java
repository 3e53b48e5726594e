package com.weltevia.network.apis;

import com.weltevia.network.response_models.MessagesData;
import com.weltevia.network.response_models.MessagesResponseV3;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Message history and single messages named by a push. All calls run on the calling thread and
 * throw RetrofitError on failure.
 */
public interface MessagesApi {

    /**
     * One page of history, starting at index from, for messages between minTimestamp and
     * maxTimestamp (epoch seconds). Lists are sent as repeated parameters.
     */
    @GET("/v1.1/messages")
    MessagesResponseV3 getMessages(@Query("categories") List<String> categories, @Query("types") List<Integer> types,
                                   @Query("from") int from, @Query("min_timestamp") long minTimestamp,
                                   @Query("max_timestamp") long maxTimestamp);

    @GET("/v1.1/messages/chat/{message_id}")
    MessagesData getP2PMessage(@Path("message_id") String messageId);

    @GET("/v1.1/messages/group/{message_id}")
    MessagesData getGroupMessage(@Path("message_id") String messageId);

    @GET("/v1.1/messages/channel/{message_id}")
    MessagesData getChannelMessage(@Path("message_id") String messageId);
}
