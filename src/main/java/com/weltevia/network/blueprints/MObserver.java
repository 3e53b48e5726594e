/*
 * Abstract RxJava observer that gives subclasses a shared way to separate Retrofit network-kind
 * failures from other errors. onCompleted does nothing here; onNext and the one-argument onError
 * are left to subclasses. Those subclasses call one of the two checks below from their own error
 * handling.
 */
package com.weltevia.network.blueprints;

import android.content.Context;
import android.widget.Toast;

import retrofit.RetrofitError;

import rx.Observer;

public abstract class MObserver<T> implements Observer<T> {
    @Override
    public void onCompleted() {
    }

    /**
     * Returns true and shows a long toast only when e is a RetrofitError whose kind is NETWORK;
     * any other error returns false, so the caller must handle it.
     */
    public boolean onError(Throwable e, Context ctx) {
        if (e instanceof RetrofitError && ((RetrofitError) e).getKind().equals((RetrofitError.Kind.NETWORK))) {
            Toast.makeText(ctx, "Internet Unavailable", Toast.LENGTH_LONG).show();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Same test as onError, but it needs no Context and shows no UI, so background callers can use
     * it.
     */
    public boolean onErrorBg(Throwable e) {
        return (e instanceof RetrofitError && ((RetrofitError) e).getKind().equals((RetrofitError.Kind.NETWORK)));
    }
}
