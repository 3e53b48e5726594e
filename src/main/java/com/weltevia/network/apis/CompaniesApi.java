package com.weltevia.network.apis;

import com.weltevia.network.response_wrappers.ChannelWrapper;
import com.weltevia.network.response_wrappers.PublicChannelFeedWrapper;
import com.weltevia.storage.models.messages.Channel;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

/**
 * Company channels: followed and public lists, one channel, unfollow and a channel's public feed.
 */
public interface CompaniesApi {

    @GET("/v1.1/channels/followed")
    Observable<ChannelWrapper> getFollowedChannels();

    @GET("/v1.1/channels")
    Observable<ChannelWrapper> getPublicChannels();

    /**
     * 404 when the channel no longer exists, 403 when the user does not follow it.
     */
    @GET("/v1.1/channels/{channel_id}")
    Observable<Channel> getChannelById(@Path("channel_id") int channelId);

    @DELETE("/v1.1/channels/{channel_id}/follow")
    Observable<Response> unFollowChannel(@Path("channel_id") int channelId);

    @GET("/v1.1/companies/{company_id}/channels/{channel_id}/feed")
    Observable<PublicChannelFeedWrapper> getChannelFeed(@Path("company_id") int companyId, @Path("channel_id") int channelId);
}
