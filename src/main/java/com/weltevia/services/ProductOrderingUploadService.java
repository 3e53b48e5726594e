/*
 * Sends the product ordering kept in ProductOrderingPreferences to the server, wrapped in a
 * ProductOrdering. The response is not stored. Both the success and error callbacks release the
 * wake lock held by ProductOrderingUploadReceiver, through the intent saved in a field.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.models.ProductOrdering;
import com.weltevia.preferences.ProductOrderingPreferences;
import com.weltevia.receivers.ProductOrderingUploadReceiver;

public class ProductOrderingUploadService extends IntentService {

    private ProductsApi productsApi;
    private Intent intent;

    public ProductOrderingUploadService() {
        super("ProductOrderingUploadService");
    }

    public ProductOrderingUploadService(String name) {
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
        uploadDraft();
    }

    private void uploadDraft() {

        ProductOrderingPreferences pref = new ProductOrderingPreferences(this);
        // Read before the request, so the upload sends whatever ordering was last stored locally.
        ProductOrdering ordering = new ProductOrdering(pref.getProductOrdering());
        productsApi.updateProductOrdering(ordering).subscribe(new MObserver<ProductOrdering>() {
            @Override
            public void onError(Throwable e) {
                // A failed upload is not retried here; the local ordering stays as it was.
                setResult();
            }

            @Override
            public void onNext(ProductOrdering productOrdering) {
                // The ordering returned by the server is ignored.
                setResult();
            }
        });
    }

    private void setResult() {
        ProductOrderingUploadReceiver.completeWakefulIntent(intent);
    }
}
