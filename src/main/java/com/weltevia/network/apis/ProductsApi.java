package com.weltevia.network.apis;

import com.weltevia.network.models.ProductOrdering;
import com.weltevia.network.response_models.PricesData;
import com.weltevia.network.response_models.ProductsResponse;
import com.weltevia.network.response_models.RecentActivityResponse;
import com.weltevia.network.response_models.SellersResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Products, their prices, the market (sellers, recent activity) and the user's product order.
 */
public interface ProductsApi {

    @GET("/v1.1/products")
    Observable<ProductsResponse> getFilteredProducts(@Query("search") String search);

    /**
     * Products the user's data subscription covers, each with its price stats.
     */
    @GET("/v1.1/products/subscribed")
    Observable<ProductsResponse> getSubscribedProducts();

    /**
     * Prices of one product from the given time (epoch seconds) on, oldest first.
     */
    @GET("/v1.1/products/{product_id}/prices")
    Observable<PricesData> getProductPrices(@Path("product_id") Integer productId, @Query("since") long since);

    @GET("/v1.1/market/sellers")
    Observable<SellersResponse> getSellers(@Query("product") String product);

    @GET("/v1.1/market/recent_activities")
    Observable<RecentActivityResponse> getRecentActivities(@Query("product") String product, @Query("position") String position);

    @GET("/v1.1/products/ordering")
    Observable<ProductOrdering> getProductOrdering();

    @PUT("/v1.1/products/ordering")
    Observable<ProductOrdering> updateProductOrdering(@Body ProductOrdering ordering);
}
