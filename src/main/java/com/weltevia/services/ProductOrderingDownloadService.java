/*
 * Downloads the server's product ordering, a list of integers, and stores it in
 * ProductOrderingPreferences. The request's success and error callbacks both call setResult, which
 * completes the intent saved in a field so the observer can reach it. A failed download leaves the
 * stored ordering untouched.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.models.ProductOrdering;
import com.weltevia.preferences.ProductOrderingPreferences;
import com.weltevia.receivers.ProductOrderingDownloadReceiver;

import java.util.List;

public class ProductOrderingDownloadService extends IntentService {

    private ProductsApi productsApi;
    private Intent intent;

    public ProductOrderingDownloadService() {
        super("ProductOrderingDownloadService");
    }

    public ProductOrderingDownloadService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RequestHelper helper = new RequestHelper(getApplicationContext());
        productsApi = helper.getBuilder().create(ProductsApi.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.intent = intent;
        downloadDrafts();
    }

    private void downloadDrafts() {

        productsApi.getProductOrdering().subscribe(new MObserver<ProductOrdering>() {

            @Override
            public void onError(Throwable e) {
                // On failure the previously stored ordering is kept and only the wake lock is
                // released.
                setResult();
            }

            @Override
            public void onNext(ProductOrdering productOrdering) {

                List<Integer> ordering = productOrdering.getOrdering();

                ProductOrderingPreferences pref = new ProductOrderingPreferences(ProductOrderingDownloadService.this);
                // The stored ordering is replaced wholesale by the server's list, with no merging.
                pref.setProductOrdering(ordering);
                setResult();
            }
        });
    }

    private void setResult() {
        ProductOrderingDownloadReceiver.completeWakefulIntent(intent);
    }

}
