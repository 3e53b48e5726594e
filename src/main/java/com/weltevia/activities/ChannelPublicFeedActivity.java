/*
 * Shows a channel's public messages in a list and opens each tapped item according to its type.
 * onCreate reads the Channel extra and finishes without one; otherwise it binds an adapter over
 * the shared messages list and runs loadMessages once. loadMessages fetches the feed, keeps types
 * 1, 2, 3 and 5, and converts each into an SSMessage appended to that list. Tapping type 5 goes
 * through downloadFile, which needs write-storage permission; when it is missing, the message
 * waits in buffMsg until onRequestPermissionsResult reports a grant. Downloads run through
 * DownloadManager, and receiver opens the PDF when the tracked download succeeds.
 */
package com.weltevia.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltevia.R;
import com.weltevia.adapters.CompanyPublicFeedAdapter;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.Pdf;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.CompaniesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.PublicChannelMessageBody;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.FileSystemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChannelPublicFeedActivity extends BaseActivity {
    /**
     * Request code checked in onRequestPermissionsResult; showRationale reuses it for its retry so
     * that the result comes back through the same branch.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 245;
    Context context;
    ActionBar actionBar;
    ListView lvMessages;
    Channel channel;
    CompanyPublicFeedAdapter adapter;
    /**
     * Backing list shared by the adapter, loadMessages (which appends to it) and the click
     * listener (which indexes it by position).
     */
    List<SSMessage> messages = new ArrayList<>();
    private DownloadManager dm;
    /**
     * Id returned by dm.enqueue for the latest download; receiver compares broadcasts against it
     * and queries the download's status by it.
     */
    private long enqueue;
    /**
     * Destination of the latest download; receiver opens it when that download succeeds.
     */
    private File file;

    /**
     * Registered in downloadFile just before a download is enqueued; unregistered either here,
     * when the tracked download completes, or in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // A completion broadcast for any other id leaves the receiver registered,
                    // though the status query below still looks at the tracked download.
                    if (downloadId == enqueue) {
                        unregisterReceiver(receiver);
                    }
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    // The query filters on enqueue rather than downloadId, so the status checked
                    // is always that of the tracked download.
                    Cursor c = dm.query(query);
                    // An empty cursor, meaning no record for that id, skips opening the file.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            FileSystemManager.openPdfFile(file, ChannelPublicFeedActivity.this);
                        }
                    }
                    c.close();
                }
            } catch (Exception e) {
                // Any exception in this handler, including one from opening the PDF, ends up as
                // this toast.
                Toast.makeText(ChannelPublicFeedActivity.this, "Failed to open pdf.", Toast.LENGTH_LONG).show();
            }

        }
    };
    /**
     * Message whose download had to wait for permission; onRequestPermissionsResult replays it
     * once the permission is granted.
     */
    private SSMessage buffMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtil.logPageOpened("Company_Feed");
        setContentView(R.layout.activity_company_public_feed);
        lvMessages = (ListView) findViewById(R.id.lvMessages);

        context = this;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        channel = (Channel) getIntent().getSerializableExtra(KEYS.CHANNEL);
        // Without a channel there is no feed to request, so the adapter, the click listener and
        // loading are all skipped.
        if (channel == null) {
            finish();
        } else {
            setActionBarTitle();
            adapter = new CompanyPublicFeedAdapter(context, messages);
            lvMessages.setAdapter(adapter);
            lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Relies on list positions matching the order of messages, since the adapter
                    // was built over that same list.
                    SSMessage item = messages.get(position);
                    // Type 2 opens the image viewer, 3 opens the quote view and 5 downloads a
                    // file, each getting the message Body; type 1 does nothing on tap.
                    if (item.MessageType == 2) {
                        openImageViewer(item);
                    } else if (item.MessageType == 3) {
                        Intent i = new Intent(context, QuoteViewActivity.class);
                        i.putExtra("QUOTE", item.Body);
                        i.putExtra("HIDE_MENU", true);
                        startActivity(i);
                    } else if (item.MessageType == 5) {
                        downloadFile(messages.get(position));
                    }
                }
            });
            loadMessages();
        }
    }

    private void loadMessages() {
        CompaniesApi api = new RequestHelper(this).getBuilder().create(CompaniesApi.class);

        // Work is subscribed on a new thread, but observeOn comes before the filter and flatMap
        // steps, so those steps and the observer all run on the main thread.
        api.getChannelFeed(channel.getCompanyId(), channel.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .flatMap(publicChannelFeedWrapper -> Observable.from(publicChannelFeedWrapper.getMessages()))
                .filter(message -> {
                    // Only these four types reach the list; a message of type 4, for example, is
                    // dropped.
                    int type = message.getBody().getMessageType();
                    return type == 1 ||
                            type == 2 ||
                            type == 5 ||
                            type == 3;
                })
                .flatMap(message -> {
                    PublicChannelMessageBody body = message.getBody();
                    SSMessage ssMessage = new SSMessage();
                    ssMessage.Body = body.getBody();
                    ssMessage.MessageType = body.getMessageType();
                    ssMessage.Incoming = true;
                    // The timestamp is in seconds and Date wants milliseconds, e.g. 1500000000
                    // becomes 1500000000000; the 1000L literal makes the product a long.
                    ssMessage.TimeStamp = new Date(message.getTimestamp() * 1000L);
                    ssMessage.setCategory(5);
                    ssMessage.setReferenceId(message.getChannelId());
                    return Observable.just(ssMessage);
                })
                .subscribe(new MObserver<SSMessage>() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // The adapter is notified once after all items arrive, not once per item,
                        // and the list then scrolls to the newest entry.
                        adapter.notifyDataSetChanged();
                        lvMessages.setSelection(messages.size() - 1);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(SSMessage ssMessage) {
                        // The list is not cleared first; it is only appended to, and loadMessages
                        // runs once, from onCreate.
                        messages.add(ssMessage);
                    }
                });
    }

    private void downloadFile(SSMessage message) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Gson gson = new Gson();
            // The message Body holds JSON describing the PDF, and its URL serves as both the
            // download source and the source of the file name.
            Pdf pdf = gson.fromJson(message.Body, Pdf.class);

            String downloadPath = pdf.getUrl();

            // The file name is the last path segment of the URL, e.g. ".../docs/report.pdf" gives
            // "report.pdf".
            String[] split = pdf.getUrl().split("/");
            String filename = split[split.length - 1];

            file = new File(FileSystemManager.getFilesDirectoryPath(), filename);
            // A file already at that path is opened directly, so the same document is not
            // downloaded again.
            if (file.exists()) {
                FileSystemManager.openPdfFile(file, this);
            } else {
                this.dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadPath));
                request.setMimeType("application/pdf");
                request.setTitle(filename);
                request.setDestinationUri(Uri.fromFile(file));
                // Registering before enqueueing means the completion broadcast cannot arrive
                // before the receiver is listening.
                registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                enqueue = dm.enqueue(request);
            }
        }else{
            // The message is kept so that a later grant can retry this exact download.
            buffMsg = message;
            requestPermissionsSafely(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered when no download is pending.
        }
        super.onDestroy();
    }

    private void openImageViewer(SSMessage item) {
        Intent i = new Intent(this, ImageViewerActivity.class);
        i.putExtra("IMAGE", item.Body);
        startActivity(i);
    }

    private void setActionBarTitle() {
        if (actionBar != null) {
            actionBar.setTitle(channel.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For each denied permission, a rationale the system won't show leads to the app-settings
        // dialog, and one it will show leads to showRationale; a granted storage permission
        // replays buffMsg.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            final int len = permissions.length;
            for (int i = 0; i < len; i++) {
                final String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    boolean b = shouldShowRequestPermissionRationale(permission);
                    if (!b) {
                        new AlertDialog.Builder(this, R.style.YearMonthPicker).setTitle(getString(R.string.enable_access_in_app_settings))
                                .setMessage(getString(R.string.permission_app_setting_explain))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.not_now), (dialog, which) -> dialog.dismiss())
                                .setPositiveButton(R.string.go_to_app_settings, (dialog, which) -> {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 122);
                                }).show();
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        showRationale(permission, R.string.storage_permission_denied_explain);
                    }
                } else {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        if (buffMsg != null) {
                            downloadFile(buffMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Retry re-requests the permission under REQUEST_WRITE_EXTERNAL_STORAGE, so the answer
     * re-enters onRequestPermissionsResult; the negative button only dismisses.
     */
    private void showRationale(String permission, int message) {
        new AlertDialog.Builder(this, R.style.YearMonthPicker).setTitle(getString(R.string.permission_denied))
                .setMessage(getString(message))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.im_sure), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.retry), (dialog, which) -> {
                    requestPermissionsSafely(new String[]{permission}, REQUEST_WRITE_EXTERNAL_STORAGE);
                    dialog.dismiss();
                }).create().show();
    }

    /**
     * Intent extra key for the Channel this activity needs; ChannelViewActivity uses it when
     * opening the feed.
     */
    public interface KEYS {
        String CHANNEL = "CHANNEL";
    }

}
