/*
 * Downloads the URL passed in the intent extras and writes the response body to the given output
 * path. The outcome is then sent as a broadcast carrying a "Success" flag, and the wake lock from
 * FileDownloadStarterReceiver is released. Every path through the download ends in setResult,
 * whether the request fails, the write fails or the write succeeds.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.DownloadApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.receivers.FileDownloadStarterReceiver;
import com.weltevia.utilities.FileSystemManager;

import java.io.IOException;

import retrofit.client.Response;

public class FileDownloadService extends IntentService {

    /**
     * These are the extra names a caller must set on the starting intent.
     */
    public interface KEYS {
        String OUTPUT_PATH = "OUTPUT_PATH";
        String URL = "URL";

    }

    Intent intent;
    private String outputPath;
    private String url;
    private DownloadApi api;
    public static final String ACTION_FILE_DOWNLOAD_COMPLETED = "com.weltevia.broadcast.download.complete";

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the download builder rather than the general one that the other services use.
        api = new RequestHelper(this).getDownloadBuilder().create(DownloadApi.class);
    }

    public FileDownloadService() {
        super("FileDownloadService");
    }

    public FileDownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.intent = intent;
        // Missing extras arrive as null and are passed on unchanged to the request and the save.
        outputPath = intent.getStringExtra(KEYS.OUTPUT_PATH);
        url = intent.getStringExtra(KEYS.URL);
        downloadFile(url, outputPath);
    }

    private void downloadFile(String url, final String output) {
        api.downloadFile(url).subscribe(new MObserver<Response>() {
            @Override
            public void onError(Throwable e) {
                // A failed request is reported as false without printing a stack trace.
                setResult(false);
            }

            @Override
            public void onNext(Response s) {
                try {
                    // The body stream is handed to FileSystemManager. An IOException while saving
                    // is reported as false instead of success.
                    FileSystemManager.saveDownloadedFile(output, s.getBody().in());
                    setResult(true);
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                    setResult(false);
                }
            }
        });
    }

    private void setResult(boolean status) {
        Intent i = new Intent(ACTION_FILE_DOWNLOAD_COMPLETED);
        i.putExtra("Success", status);
        sendBroadcast(i);
        // The broadcast is sent before the wake lock is released.
        FileDownloadStarterReceiver.completeWakefulIntent(intent);
    }
}
