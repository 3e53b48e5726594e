/*
 * Runs one person-to-person chat screen for the User passed in the CONTACT extra. It loads that
 * contact's stored messages into a list backed by MessagesAdapter, and every outgoing text, image,
 * PDF and quote goes through sendMessage, which passes it to the app's messaging service and
 * appends the returned message. Image and PDF attachments are uploaded through ImagesApi first,
 * and the returned URL, or a JSON Pdf record, becomes the message body. Local broadcasts
 * registered in onStart and onResume keep the list, the presence subtitle and the typing indicator
 * current. refresh swaps the shown contact in place whenever a forward or an admin request targets
 * another thread.
 */
package com.weltevia.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.weltevia.R;
import com.weltevia.adapters.MessagesAdapter;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.dialogs.AttachDialogBox;
import com.weltevia.holders.Pdf;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ImagesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.Image;
import com.weltevia.network.response_models.UploadedFile;
import com.weltevia.preferences.NotificationPreferences;
import com.weltevia.preferences.TempPathStorage;
import com.weltevia.receivers.DraftUploadStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.polls.PollQuestion;
import com.weltevia.xmpp.models.PollResponse;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.FileSystemManager;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.MimeHelper;
import com.weltevia.utilities.NotificationToneUtil;
import com.weltevia.utilities.NotificationUtils;
import com.weltevia.utilities.PathHelper;
import com.weltevia.utilities.StringHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smackx.ChatState;

import retrofit.mime.TypedFile;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The fields app, hasPermission, requestPermissionsSafely and logPage are not declared here, so
 * they come from BaseActivity or one of its ancestors.
 */
public class P2PMessagesActivity extends BaseActivity {
    /**
     * Codes for runtime permission requests. They are kept apart from REQUEST_CODES, which numbers
     * activity results, and are matched only in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_CODE = 242;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 243;
    /**
     * The adapter is handed this exact list in onCreate, so the code always clears and refills it
     * instead of reassigning it, then calls notifyDataSetChanged.
     */
    List<SSMessage> messages = new ArrayList<>();
    /**
     * The chat partner currently shown. sendFuzzyMatchMessage, requestLongTermSubscription,
     * forwardSelectedMessages and forwardQuote reassign it and then call refresh, so the same
     * screen switches to another thread.
     */
    User contact;
    ListView lvMessages;
    ImagesApi imagesApi;
    Context context;
    Button sendMessageBtn, attachButton;
    EditText sendMessageET;
    MessagesAdapter messagesAdapter;
    private TempPathStorage pathStorage;
    ActionBar actionBar;
    /**
     * Selected messages in the order they were picked, kept alongside each message's own
     * isSelected flag by toggleItemSelection.
     */
    List<SSMessage> selectedMessages = new ArrayList<>();
    /**
     * True while at least one message is selected. It switches the action-bar items in
     * onPrepareOptionsMenu, and while it is true the delivery and read receivers skip reloading
     * the list.
     */
    boolean multiSelect;
    /**
     * Enables the Copy item only when exactly one text message (type 1) is selected.
     */
    private boolean copy;
    /**
     * False only when the single selected message has type 6, which hides Forward for it.
     */
    private boolean forward;
    /**
     * CAMERA aside, both attachment pickers ask for READ_EXTERNAL_STORAGE under the same code 243,
     * so this flag records which picker to reopen once the permission is granted.
     */
    boolean isPickPDF;
    /**
     * The download fields dm, enqueue and file are shared between downloadFile and the completion
     * receiver. file is the destination of the most recent download.
     */
    private DownloadManager dm;
    private long enqueue;
    /**
     * The message whose PDF download is waiting on WRITE_EXTERNAL_STORAGE, replayed from
     * onRequestPermissionsResult.
     */
    private SSMessage buffMsg;
    private File file;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 244;
    /**
     * Records whether a composing state was last sent, so the two debounced text watchers send a
     * packet only on a change between typing and paused.
     */
    private boolean composing = false;
    private View wrapperPoll;
    private View wrapperAnswerButton;
    private View wrapperPollDetailSection;
    ImageView ivMinimize;
    TextView tvCaption, tvPollQuestion, tvPollExpiry;

    /**
     * Registered by downloadFile just before a download is enqueued. It opens the PDF once
     * DownloadManager reports that download as successful.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // A completion broadcast with no id extra gives 0, which never equals an id
                    // returned by enqueue.
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // Completions of other downloads leave the receiver registered, but the query
                    // below always checks this activity's own enqueue id.
                    if (downloadId == enqueue) {
                        unregisterReceiver(receiver);
                    }
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    // The file is opened only when the status column reads STATUS_SUCCESSFUL. Any
                    // other status leaves it closed, with no message.
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {
                            FileSystemManager.openPdfFile(file, P2PMessagesActivity.this);
                        }
                    }
                    c.close();
                }
            } catch (Exception e) {
                // Any exception while querying or opening, such as having no PDF viewer, ends here
                // as a toast.
                Toast.makeText(P2PMessagesActivity.this, "Failed to open pdf.", Toast.LENGTH_LONG).show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Messages_Page");
        setContentView(R.layout.activity_p2p_messages);

        sendMessageBtn = ((Button) findViewById(R.id.send_text_button));
        attachButton = ((Button) findViewById(R.id.btnAttach));
        sendMessageET = ((EditText) findViewById(R.id.text_et));
        lvMessages = ((ListView) findViewById(R.id.lvMessages));

        // Emits once the text has been unchanged for 3 seconds. If composing had been sent, this
        // sends paused once and clears the flag.
        RxTextView.textChanges(sendMessageET).debounce(3, TimeUnit.SECONDS).subscribe(new MObserver<CharSequence>() {
            @Override
            public void onNext(CharSequence charSequence) {
                LogUtil.log("5 seconds since last text input : " + charSequence);
                // For example, typing "hi" and stopping sends composing after 100 ms, and paused
                // about 3 seconds after the last keystroke.
                if (composing) {
                    composing = false;
                    sendChatState(ChatState.paused);
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });

        // Emits once the text has been unchanged for 100 ms. Non-empty text while not already
        // composing sends a single composing packet, so a burst of keystrokes causes one packet,
        // not one per key.
        RxTextView.textChanges(sendMessageET).debounce(100, TimeUnit.MILLISECONDS).subscribe(new MObserver<CharSequence>() {

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(CharSequence charSequence) {
                LogUtil.log("Text Typed within last 5 milliseconds : " + charSequence);
                // length counts characters, so any non-empty text, even one space, is treated as
                // typing.
                int wordsTyped = charSequence.length();
                if (wordsTyped > 0 && !composing) {
                    composing = true;
                    sendChatState(ChatState.composing);
                }

            }
        });

        /* Set up poll view */
        wrapperPoll = findViewById(R.id.wrapperPoll);
        // Poll views are only found here. setUpPolls fills them and decides their visibility
        // later.
        wrapperAnswerButton = findViewById(R.id.wrapperPollAnswer);
        wrapperPollDetailSection = findViewById(R.id.wrapperPollDetailSection);
        ivMinimize = (ImageView) findViewById(R.id.ivMinimize);
        tvCaption = (TextView) findViewById(R.id.tvCaption);
        tvPollQuestion = (TextView) findViewById(R.id.tvPollQuestion);
        tvPollExpiry = (TextView) findViewById(R.id.tvPollExpiry);
        /* Set up poll view */

        context = this;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read under the same key as KEYS.CONTACT. Without a contact the activity finishes and
        // none of the setup below runs.
        contact = (User) getIntent().getSerializableExtra("CONTACT");
        if (contact == null)
            finish();
        else {

            setActionBarTitle();
            // Retrofit-style API built from RequestHelper, used for the image and PDF uploads.
            imagesApi = new RequestHelper(context).getBuilder().create(ImagesApi.class);
            // May be null for a contact that has no thread yet, which is why init checks it before
            // cancelling notifications or marking the thread read.
            conversation = DB.getP2PConversationByUserId(context, contact.Id);
            pathStorage = new TempPathStorage(getBaseContext());
            // The adapter reads the shared messages list directly, so later changes only need
            // notifyDataSetChanged.
            messagesAdapter = new MessagesAdapter(context, messages);
            lvMessages.setAdapter(messagesAdapter);

            // In multi-select mode a tap only toggles selection. Otherwise the row tag routes the
            // tap: null means a plain text row, 3 opens the quote pager, 2 the image pager, 5 a
            // PDF download and 8 the poll's results. A non-numeric tag makes parseInt throw.
            lvMessages.setOnItemClickListener((parent, view, position, id) -> {
                LogUtil.log("Click Registered");
                if (multiSelect) {
                    toggleItemSelection(position);
                } else if (view.getTag() == null) {
                    TextView tv = (TextView) view.findViewById(R.id.messageChat);
                    tv.setSelected(true);
                } else {
                    // The view tag is set by MessagesAdapter, and position indexes the same
                    // messages list the adapter draws.
                    int tag = Integer.parseInt(view.getTag().toString());
                    SSMessage message = messages.get(position);
                    if (tag == 3) {
                        Intent i = new Intent(context, QuotePager.class);
                        i.putExtra("ReferenceId", contact.Id);
                        i.putExtra("Category", 1);
                        i.putExtra("Id", messages.get(position).Id);
                        startActivityForResult(i, REQUEST_CODES.ITEM_QUOTE);
                    } else if (tag == 2) {
                        Intent imagesIntent = new Intent(context, ImagePager.class);
                        imagesIntent.putExtra("TargetContact", contact.CombinedPhoneNumber);
                        imagesIntent.putExtra("MessageId", messages.get(position).Id);
                        startActivityForResult(imagesIntent, REQUEST_CODES.ITEM_IMAGE);
                    } else if (tag == 5) {
                        downloadFile(messages.get(position));
                    } else if (tag == 8) {
                        Intent i = new Intent(context, PollResults.class);
                        // A poll row's Body holds PollResponse JSON, and only its poll id is
                        // passed to PollResults.
                        i.putExtra(PollResults.KEYS.POLL_ID, new Gson().fromJson(message.Body, PollResponse.class).getPollId());
                        startActivity(i);
                    }
                }
            });

            // Returning true consumes the long press, so the ordinary click handler does not also
            // fire for the same touch.
            lvMessages.setOnItemLongClickListener((parent, view, position, id) -> {
                toggleItemSelection(position);
                return true;
            });

            // The trim check only decides whether to send. The text actually sent is re-read from
            // the field untrimmed, so leading and trailing spaces stay in the body.
            sendMessageBtn.setOnClickListener((v) -> {
                        String msg = sendMessageET.getText().toString();
                        msg = msg.trim();
                        if (msg.length() != 0 && !msg.equalsIgnoreCase(" ")) {
                            // Sending paused before the message clears the contact's typing
                            // indicator, and resetting composing lets the next burst send
                            // composing again.
                            composing = false;
                            sendChatState(ChatState.paused);
                            String message = sendMessageET.getText().toString();
                            sendMessage(message, 1);
                        }
                    }
            );

            attachButton.setOnClickListener((v) -> {
                // ResultCode is read when the dialog closes. 2 is camera, 3 is gallery, 4 is the
                // quote form and 5 is a PDF; any other value does nothing.
                final AttachDialogBox adb = new AttachDialogBox(this);
                adb.show();
                adb.setOnDismissListener(dialog -> {
                    switch (adb.ResultCode) {
                        case 2:
                            if (hasPermission(Manifest.permission.CAMERA))
                                dispatchTakePictureIntent();
                            else {
                                // Both permissions are asked under one code.
                                // onRequestPermissionsResult walks every result, and a granted
                                // CAMERA starts the capture.
                                requestPermissionsSafely(new String[]{Manifest.permission.CAMERA
                                        , Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_CODE);
                            }
                            break;
                        case 3:
                            // Set before the permission request so a later grant reopens the
                            // gallery rather than the PDF picker.
                            isPickPDF = false;
                            if (hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE))
                                accesLibrary();
                            else {
                                requestPermissionsSafely(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
                            }
                            break;
                        case 4:
                            createForm();
                            break;
                        case 5:
                            isPickPDF = true;
                            if (hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE))
                                pickPdf();
                            else {
                                requestPermissionsSafely(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
                            }
                            break;
                    }
                });
            });

            loadData();
            // A PDF handed in by the caller is uploaded at once. The savedInstanceState check
            // stops a recreated activity, for example after rotation, from uploading it a second
            // time.
            Uri pdfUri = getIntent().getParcelableExtra(KEYS.PDF_URI);
            if (pdfUri != null && savedInstanceState == null) {
                uploadPdf(pdfUri);
            }
        }
    }

    private void sendChatState(ChatState chatState) {
        // Chat states go out only while the contact's LastSeen is exactly "Online", a value
        // PresenceChangeListener keeps up to date.
        if (contact.LastSeen.equals("Online"))
            app.getXmppService().sendChatStatePacket(contact.CombinedPhoneNumber, chatState);
    }

    /**
     * Extra names used by callers that start this activity.
     */
    public interface KEYS {
        String CONTACT = "CONTACT";
        String PDF_URI = "PDF_URI";
    }

    /**
     * Called from onResume and whenever a poll broadcast arrives. Poll views change only in the
     * admin conversation, found by a fixed phone number; other conversations leave them untouched.
     */
    private void setUpPolls() {
        User admin = DB.getContactByPhoneNumber(this, "+6590000000");
        //only show polls in the conversation with the admin
        if (admin != null &&
                contact.Id == admin.Id) {
            PollQuestion pollQuestion = Polls.getCurrentPollQuestion(this);
            LogUtil.log("PQ: " + pollQuestion);

            List<PollQuestion> allPolls = Polls.getPollQuestions(this);
            for (PollQuestion p : allPolls) {
                LogUtil.log("All PQ's: " + p);
            }

            // The current poll question shows the banner. With none, the banner is hidden.
            if (pollQuestion != null) {
                wrapperPoll.setVisibility(View.VISIBLE);
                // Toggles the details section, then picks the icon from the new state: contract
                // when details are shown, expand when they are hidden.
                ivMinimize.setOnClickListener(v -> {
                    wrapperPollDetailSection.setVisibility(wrapperPollDetailSection.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    int i = wrapperPollDetailSection.getVisibility() == View.VISIBLE ? R.drawable.contract : R.drawable.expand;
                    ivMinimize.setImageResource(i);
                });
                tvCaption.setText(pollQuestion.getCaption());
                tvPollQuestion.setText(pollQuestion.getQuestion());

                // The template's '%' is replaced by the formatted expiry, and that text is then
                // styled.
                String pollExpiryTimeTemplate = getString(R.string.poll_expiry_time);
                String expiryTime = DateUtils.getDateNumericalWithTimeLang(this, pollQuestion.getValidUntil());
                String pollExpiryTime = pollExpiryTimeTemplate.replace("%", expiryTime);
                SpannableStringBuilder pollExpiryTimeSpannable = new SpannableStringBuilder(pollExpiryTime);
                ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_color_purple));
                StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
                // For example, with the template "Ends %" and a ten-character expiry, start is 5
                // and end is 15, so only the time is purple and bold.
                int start = pollExpiryTime.indexOf(expiryTime);
                int end = start + expiryTime.length();
                pollExpiryTimeSpannable.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                pollExpiryTimeSpannable.setSpan(bss, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tvPollExpiry.setText(pollExpiryTimeSpannable);

                wrapperAnswerButton.setOnClickListener(v -> openPollAnswerPage(pollQuestion));
            } else {
                wrapperPoll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the poll question plus the current action-bar title and subtitle, so PollAnswer can
     * show the same header. Both stay null without an action bar.
     */
    private void openPollAnswerPage(PollQuestion pollQuestion) {
        Intent i = new Intent(this, PollAnswer.class);
        i.putExtra("POLL_QUESTION", pollQuestion);
        String title = null;
        String subtitle = null;
        if (actionBar != null) {
            title = (String) actionBar.getTitle();
            subtitle = (String) actionBar.getSubtitle();
        }
        i.putExtra("ACTION_BAR_TITLE", title);
        i.putExtra("ACTION_BAR_SUBTITLE", subtitle);
        startActivity(i);
    }

    /**
     * The message Body is Pdf JSON, the shape uploadPdf writes. The file is fetched from the S3
     * base URL plus pdf.getUrl() and stored under the URL's last segment. An existing local copy
     * opens at once; otherwise DownloadManager fetches it. Without the storage permission the
     * message waits in buffMsg.
     */
    private void downloadFile(SSMessage message) {
        if (hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Gson gson = new Gson();
            Pdf pdf = gson.fromJson(message.Body, Pdf.class);
            String downloadPath = DeveloperControl.getS3Url(context) + pdf.getUrl();
            // For example, the URL "files/x/report.pdf" splits into three parts, and the last one,
            // "report.pdf", becomes the local file name.
            String filename[] = pdf.getUrl().split("/");
            file = new File(FileSystemManager.getFilesDirectoryPath(), filename[filename.length - 1]);
            if (file.exists()) {
                FileSystemManager.openPdfFile(file, this);
            } else {
                dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadPath));
                request.setMimeType("application/pdf");
                request.setTitle(filename[filename.length - 1]);
                request.setDestinationUri(Uri.fromFile(file));
                // The receiver is registered before enqueue so a fast completion broadcast cannot
                // arrive while nothing is listening.
                registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                enqueue = dm.enqueue(request);
            }
        } else {
            // Remembered so that a grant in onRequestPermissionsResult replays this same download.
            buffMsg = message;
            requestPermissionsSafely(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The chosen document returns through onActivityResult under PICK_PDF and is passed to
     * uploadPdf.
     */
    private void pickPdf() {
        Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Pick PDF"), REQUEST_CODES.PICK_PDF);
    }

    /**
     * These five receivers live from onStart to onStop, pairing with the unregister calls there.
     * The other three follow onResume and onPause.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(context).
                registerReceiver(PresenceChangeListener, new IntentFilter("PresenceChanged"));
        LocalBroadcastManager.getInstance(context).
                registerReceiver(messageReceiver, new IntentFilter("MessageReceived"));
        LocalBroadcastManager.getInstance(context).
                registerReceiver(deliveryReported, new IntentFilter("com.weltevia.ACTION.DELIVERY.REPORT"));
        LocalBroadcastManager.getInstance(context).
                registerReceiver(readReported, new IntentFilter("com.weltevia.ACTION.READ.REPORT"));
        LocalBroadcastManager.getInstance(context).
                registerReceiver(xmppConnected, new IntentFilter("com.weltevia.ACTION_XMPP_CONNECTED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(PresenceChangeListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deliveryReported);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(readReported);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(xmppConnected);
    }

    /**
     * Brings the open thread up to date. It refreshes the presence subtitle, clears the thread's
     * notification, sends a read request, marks the thread read, and appends any messages newer
     * than the last one shown.
     */
    private void init() {
        showPresence();
        if (conversation != null)
            NotificationUtils.cancelNotification(context, conversation.Id);
        app.sendReadRequest(contact.CombinedPhoneNumber);
        if (conversation != null) {
            DB.MarkConversationAsRead(context, conversation);
        }
        // With an empty list nothing is appended here, because loadData does the initial fill.
        if (messages.size() > 0) {
            //Pass on the date of the last message and load the data after that.
            Date lastMessageTime = messages.get(messages.size() - 1).TimeStamp;
            // For example, if the last shown message has timestamp T, only messages stored after T
            // are added. The list then scrolls to its new last row.
            List<SSMessage> newMessages = DB.getP2PMessagesAfter(context, contact.CombinedPhoneNumber, lastMessageTime);
            if (newMessages != null && newMessages.size() > 0) {
                messages.addAll(newMessages);
                messagesAdapter.notifyDataSetChanged();
                lvMessages.setSelection(messages.size() - 1);
            }
        }
    }

    /**
     * LastSeen "Online" shows the online text, an empty string removes the subtitle, and any other
     * value is shown after the last-seen label.
     */
    private void showPresence() {
        if (actionBar != null) {
            if (contact.LastSeen.equals("Online")) {
                actionBar.setSubtitle(R.string.messaging_presence_online);
            } else if (contact.LastSeen.equals("")) {
                actionBar.setSubtitle(null);
            } else {
                actionBar.setSubtitle(getString(R.string.date_last_seen) + contact.LastSeen);
            }
        }
    }

    /**
     * Replaces the list with DB.getP2PMessages(..., 40L) for the current contact, then scrolls to
     * the newest row.
     */
    private void loadData() {
        messages.clear();
        messages.addAll(DB.getP2PMessages(context, contact.CombinedPhoneNumber, 40L));
        messagesAdapter.notifyDataSetChanged();
        lvMessages.setSelection(messages.size() - 1);
    }

    private void setActionBarTitle() {
        String name = getName();
        if (actionBar != null)
            actionBar.setTitle(name);
    }

    /**
     * Falls back to PhoneNumber when FirstName is empty. For example, a contact with FirstName ""
     * shows its phone number as the title.
     */
    private String getName() {
        String name = contact.FirstName;
        if (name.length() == 0) {
            name = contact.PhoneNumber;
        }
        return name;
    }

    /**
     * Sends the long-term data-access request text to the admin contact, tagged
     * "DATA_LONG_TERM_ACCESS", then switches this screen to the admin thread. If no admin contact
     * is stored it returns before sending anything.
     */
    private void requestLongTermSubscription() {
        User admin = DB.getContactByPhoneNumber(this, "+6590000000");
        if (admin == null)
            return;
        String message = getString(R.string.data_access_request_long_term);
        try {
            // A send failure is only printed, and the switch to the admin thread still happens.
            app.getXmppService().sendFuzzyMatchMessage(message, admin.CombinedPhoneNumber, 1, "DATA_LONG_TERM_ACCESS");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Re-open conversation with admin
        contact = admin;
        refresh();
    }

    /**
     * The VIEW_PROFILE case is checked against result code 989 before, and regardless of,
     * RESULT_OK. Every other request is handled only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //handling view profile result
        if (requestCode == REQUEST_CODES.VIEW_PROFILE && resultCode == 989) {
            String message = getString(R.string.fuzzy_match_brokerage_request);
            sendFuzzyMatchMessage("BROKERAGE_REQUEST", message);
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODES.IMAGE_CAPTURE:
                    // pathStorage holds the capture path recorded by createImageFile or by the
                    // older-API branch of dispatchTakePictureIntent. Null means no path was
                    // recorded.
                    if (pathStorage.get() == null)
                        Toast.makeText(this, "Failed.", Toast.LENGTH_SHORT).show();
                    else {
                        // The photo is added to the gallery before it is uploaded and sent as an
                        // image message.
                        galleryAddPic();
                        sendImageToServer(pathStorage.get());
                    }
                    break;
                case REQUEST_CODES.IMAGE_GALLERY:
                    if (data != null)
                        if (data.getData() != null) {
                            // getRealPathFromURI may return null, and sendImageToServer then shows
                            // its invalid-file toast.
                            Uri uri = data.getData();
                            sendImageToServer(getRealPathFromURI(uri));
                        }
                    break;
                case REQUEST_CODES.CHOOSE_CONTACT:
                    // A switch block shares one scope, so this local variable is the one later
                    // case ITEM_QUOTE assigns, not the conversation field.
                    Conversation conversation = (Conversation) data.getSerializableExtra("RECIPIENT");
                    forwardSelectedMessages(conversation);
                    break;
                case REQUEST_CODES.ITEM_QUOTE:
                    if (data != null) {
                        String quote = data.getStringExtra("Quote");
                        if (quote != null) {
                            // This writes the local declared in the CHOOSE_CONTACT case, so the
                            // field conversation is left unchanged.
                            conversation = (Conversation) data.getSerializableExtra("RECIPIENT");
                            if (conversation == null) {
                                // With no recipient, the quote is either saved as a draft or sent
                                // to the current contact as type 3. With a recipient it is
                                // forwarded there.
                                boolean draft = data.getBooleanExtra("Draft", false);
                                if (draft) {
                                    saveAsDraft(quote);
                                } else {
                                    sendMessage(quote, 3);
                                }
                            } else {
                                forwardQuote(conversation, quote);
                            }
                        }
                    }
                    break;
                case REQUEST_CODES.PICK_PDF:
                    if (data != null)
                        if (data.getData() != null) {
                            Uri uri = data.getData();
                            // The picked document still has to pass uploadPdf's type and size
                            // checks.
                            uploadPdf(uri);
                        }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends message to the admin contact with welteviaMessageType as its type tag, then opens the
     * admin thread so the user sees what was sent. If no admin contact is stored, it returns
     * without doing anything.
     */
    private void sendFuzzyMatchMessage(String welteviaMessageType, String message) {
        User admin = DB.getContactByPhoneNumber(this, "+6590000000");
        if (admin == null)
            return;

        try {
            app.getXmppService().sendFuzzyMatchMessage(message, admin.CombinedPhoneNumber, 1, welteviaMessageType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Re-open conversation with admin
        contact = admin;
        // refresh reloads title, conversation and messages for the admin now stored in contact.
        refresh();
    }

    /**
     * Stores the quote as a new message in the DB, then sends the stored message in an explicit
     * broadcast to DraftUploadStarterReceiver.
     */
    private void saveAsDraft(String quote) {
        SSMessage m = new SSMessage(quote);
        DB.addMessage(context, m);
        Toast.makeText(context, "Saved as Draft", Toast.LENGTH_LONG).show();

        Intent i = new Intent(context, DraftUploadStarterReceiver.class);
        i.putExtra("Draft", m);
        sendBroadcast(i);
    }

    /**
     * Forwarding covers P2P recipients only. The screen switches to the recipient, then each
     * selected message is re-sent with its original body and type. refresh resets multiSelect but
     * not selectedMessages, so the loop still sees the selection.
     */
    private void forwardSelectedMessages(Conversation conversation) {
        if (conversation.getCategory() == Conversation.CATEGORIES.P2P) {
            // An unknown recipient id returns early, with no toast and the selection kept.
            User contact = DB.getContactById(context, conversation.getReferenceId());
            if (contact == null)
                return;
            this.contact = contact;
            refresh();
            for (SSMessage m : selectedMessages) {
                sendMessage(m.Body, m.MessageType);
            }

            // Cleared only after every message has been re-sent to the new contact.
            selectedMessages.clear();

        } else if (conversation.getCategory() == Conversation.CATEGORIES.OA) {

        }

        Toast.makeText(context, "Forwarded", Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing for a null conversation, a null or empty quote, or a recipient that is not a
     * P2P contact. Otherwise it switches to the recipient and sends the quote as type 3.
     */
    private void forwardQuote(Conversation conversation, String quote) {
        if (conversation == null || quote == null || quote.length() == 0)
            return;
        User recipient = conversation.getCategory() == Conversation.CATEGORIES.P2P ? DB.getContactById(context, conversation.getReferenceId()) : null;
        if (recipient == null)
            return;
        contact = recipient;
        refresh();
        sendMessage(quote, 3);
        Toast.makeText(context, "Forwarded", Toast.LENGTH_LONG).show();
    }

    /**
     * Uploads the image, keeps a local copy under an "image_" name, and sends the returned URL as
     * a type 2 message. Because observeOn comes before flatMap, the local save and onNext both run
     * on the main thread.
     */
    private void sendImageToServer(String imagePath) {
        if (imagePath == null || imagePath.length() == 0) {
            Toast.makeText(this, "error. invalid file", Toast.LENGTH_LONG).show();
            return;
        }

        File image = new File(imagePath);
        // The image is sent as a generic binary part, tagged "message" in the upload call.
        TypedFile typedImage = new TypedFile("application/octet-stream", image);

        imagesApi.uploadImage(typedImage, "message")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .flatMap(imagesResponse -> {
                    // For example, a returned URL ending in "abc.jpg" is saved locally as
                    // "image_abc.jpg".
                    String filename[] = imagesResponse.getData().getUrl().split("/");
                    filename[filename.length - 1] = "image_" + filename[filename.length - 1];
                    FileSystemManager.saveLocalImage(context, filename[filename.length - 1], imagePath);
                    return Observable.just(imagesResponse.getData());
                })
                .subscribe(new MObserver<Image>() {
                    @Override
                    public void onNext(Image image) {
                        sendMessage(image.getUrl(), 2);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e, context);
                    }
                });
    }

    /**
     * Resolves the URI to a file path, accepts only "application/pdf" files up to 10 MiB, uploads
     * the file, copies it into the app's storage, and sends a type 5 message. The message body is
     * Pdf JSON with name, size and URL, which is what downloadFile reads back.
     */
    private void uploadPdf(Uri uri) {

        LogUtil.log("Uri : " + uri.getPath());
        // URIs that PathHelper cannot map to a path give null and are rejected with a toast.
        String path = PathHelper.getPath(this, uri);
        LogUtil.log("PathHelper Path : " + path);
        if (path == null) {
            Toast.makeText(this, "Invalid pdf", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(path);

        String contentType = MimeHelper.getContentType(file);
        LogUtil.log("File Type " + contentType);
        if (contentType != null && contentType.equalsIgnoreCase("application/pdf")) {
            // 10 * 1048576 is 10,485,760 bytes, so a file of exactly 10 MiB is still accepted.
            if (file.length() > 10 * 1048576) {
                Toast.makeText(this, "File too large", Toast.LENGTH_SHORT).show();
            } else {
                TypedFile typedFile = new TypedFile("application/pdf", file);
                // An effectively final copy for the observer below, whose onNext parameter, also
                // called file, shadows it.
                File finalFile = file;
                imagesApi.uploadFile(typedFile, "message")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.newThread())
                        .flatMap(response -> {
                            String filename[] = response.getData().getUrl().split("/");
                            // The local copy takes the server's file name, so downloadFile later
                            // finds it in the files directory instead of downloading it again.
                            FileSystemManager.copyLocalFileIntoWelteVia(filename[filename.length - 1], path);
                            return Observable.just(response.getData());
                        })
                        .subscribe(new MObserver<UploadedFile>() {
                            @Override
                            public void onNext(UploadedFile file) {
                                Pdf pdf = new Pdf();
                                pdf.setName(finalFile.getName());
                                pdf.setBytes(finalFile.length());
                                pdf.setUrl(file.getUrl());
                                sendMessage(new Gson().toJson(pdf), 5);
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e, context);
                            }
                        });
            }
        } else {
            Toast.makeText(this, "Invalid file type", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks up MediaStore's DATA column to turn a gallery content URI into a file path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            // A provider without the DATA column, or an empty cursor, yields null.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst())
                res = cursor.getString(column_index);
            cursor.close();
        }
        return res;
    }

    /**
     * The chosen Conversation comes back under CHOOSE_CONTACT as the RECIPIENT extra.
     */
    private void selectContactToForward() {
        Intent i = new Intent(context, ActivityChooseRecipient.class);
        startActivityForResult(i, REQUEST_CODES.CHOOSE_CONTACT);
    }

    /**
     * Rebuilds the screen for whatever contact currently holds. It leaves multi-select, updates
     * the menu and title, looks up that contact's conversation, reloads the messages and runs
     * init.
     */
    private void refresh() {
        messages.clear();
        multiSelect = false;
        ActivityCompat.invalidateOptionsMenu(this);
        setActionBarTitle();
        conversation = DB.getP2PConversationByUserId(context, contact.Id);
        loadData();
        init();
    }

    /**
     * Deletes the selected messages from the DB and from the list, then rewrites the
     * conversation's preview from the new last message. If nothing remains, LastMessage becomes ""
     * and the stored TimeStamp is left as it was.
     */
    private void deleteSelected() {
        DB.deleteMessages(context, selectedMessages);
        messages.removeAll(selectedMessages);
        Conversation conv = DB.getP2PConversationByUserId(context, contact.Id);
        if (messages.size() > 0) {
            SSMessage message = messages.get(messages.size() - 1);
            // The received or sent template is chosen by message direction, and StringHelper
            // builds the preview from the message type and body.
            int i = message.Incoming ? R.string.conversation_last_message_received : R.string.conversation_last_message_sent;
            conv.LastMessage = StringHelper.getLastMessage(this, message.MessageType, i, message.Body);
            conv.TimeStamp = message.TimeStamp;
        } else {
            conv.LastMessage = "";
        }
        DB.updateConversation(context, conv);
        selectedMessages.clear();
        multiSelect = false;
        setActionBarTitle();
        ActivityCompat.invalidateOptionsMenu(this);
        messagesAdapter.notifyDataSetChanged();
        Toast.makeText(context, "Deleted", Toast.LENGTH_LONG).show();
    }

    /**
     * ChooseQuote returns through the same ITEM_QUOTE handling as QuotePager and search results.
     */
    private void createForm() {
        Intent quoteTable = new Intent(context, ChooseQuote.class);
        startActivityForResult(quoteTable, REQUEST_CODES.ITEM_QUOTE);
    }

    /**
     * app.sendMessage returns the stored outgoing message, which is appended so it appears without
     * a reload. The input is then cleared, the keyboard input restarted, and the list scrolled to
     * the end.
     */
    protected void sendMessage(String message, int messageType) {
        SSMessage msg = app.sendMessage(message, contact.CombinedPhoneNumber, messageType);
        messages.add(msg);

        // Clearing the text also reaches the debounced watchers, but empty text never sends
        // composing.
        sendMessageET.setText("");
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.restartInput(sendMessageET);

        messagesAdapter.notifyDataSetChanged();
        try {
            // A NullPointerException while scrolling is ignored, and the message has already been
            // added.
            lvMessages.setSelection(messagesAdapter.getCount() - 1);
        } catch (NullPointerException ne) {
        }
    }

    /**
     * These three receivers live from onResume to onPause. The screen also reruns init and
     * setUpPolls each time it returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).
                registerReceiver(cacheUpdated,
                        new IntentFilter("com.weltevia.oembed.CACHE_UPDATED"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(pollReceived, new IntentFilter("ss.broadcast.PollReceived"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(chatStateChanged, new IntentFilter("com.weltevia.ACTION_XMPP_CHAT_STATE"));

        logPage("chat-page/" + contact.Id);

        // For example, a contact with Id 17 clears the stored notification entry "P2P17".
        new NotificationPreferences(this).remove("P2P" + contact.Id);

        // Catches up on messages that arrived while the screen was paused.
        init();

        //if admin then load polling
        setUpPolls();
    }

    /**
     * Unregisters exactly the three receivers registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheUpdated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pollReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatStateChanged);
    }

    /**
     * receiver is registered only while a download is pending. Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered, and that
     * exception is ignored here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_action_menu, menu);
        // Submitting a search collapses the search view and opens SearchActivity scoped to this
        // contact. A quote picked there comes back through the ITEM_QUOTE path.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                menu.findItem(R.id.action_search).collapseActionView();
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("SearchParameter", query);
                intent.putExtra("selectedCombinedPhoneNumber", contact.CombinedPhoneNumber);
                startActivityForResult(intent, REQUEST_CODES.ITEM_QUOTE	);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Search and new-form show outside multi-select, and delete shows inside it. Forward and copy
     * also need their flags. View needs a contact Id other than -1, and call needs a non-empty
     * phone number. Any exception here leaves the menu as it is.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.findItem(R.id.action_search).setVisible(!multiSelect);
            menu.findItem(R.id.action_delete).setVisible(multiSelect);
            menu.findItem(R.id.action_forward).setVisible(multiSelect && forward);
            menu.findItem(R.id.action_new_form).setVisible(!multiSelect);
            menu.findItem(R.id.action_copy).setVisible(multiSelect && copy);
            menu.findItem(R.id.action_view).setVisible(contact.Id != -1);
            menu.findItem(R.id.action_call).setVisible(contact.PhoneNumber.length() > 0);
        } catch (Exception e) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every item falls through to the superclass call after its own handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_new_form:
                createForm();
                break;
            case R.id.action_tables:
                Intent quotesIntent = new Intent(context, QuotePager.class);
                quotesIntent.putExtra("ReferenceId", contact.Id);
                quotesIntent.putExtra("Category", 1);
                startActivityForResult(quotesIntent, REQUEST_CODES.ITEM_QUOTE	);
                break;
            case R.id.action_view:
                viewContactsProfile();
                break;
            case R.id.action_copy:
                copySelectedMessage();
                break;
            case R.id.action_forward:
                selectContactToForward();
                break;
            case R.id.action_delete:
                deleteSelected();
                break;
            case R.id.action_call:
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // For example, a PhoneNumber of digits d becomes the dial URI "tel:+d", and the
                // dialer opens without placing the call.
                callIntent.setData(Uri.parse("tel:+" + contact.PhoneNumber));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies only when exactly one message is selected and it is text (type 1). Any other count
     * clears the copy flag. A single non-text selection does nothing and stays selected.
     */
    private void copySelectedMessage() {
        if (selectedMessages.size() != 1) {
            copy = false;
            invalidateOptionsMenu();
            return;
        }

        SSMessage item = selectedMessages.get(0);
        if (item.MessageType == 1) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("WelteVia", item.Body);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
            // After copying, the selection mode is fully cleared: the flag, the list, the menu and
            // the title.
            item.isSelected = false;
            selectedMessages.clear();
            multiSelect = false;
            copy = false;
            invalidateOptionsMenu();
            messagesAdapter.notifyDataSetChanged();
            setActionBarTitle();
        }
    }

    /**
     * The profile screen's result is handled in onActivityResult under VIEW_PROFILE.
     */
    private void viewContactsProfile() {
        Intent i = new Intent(context, ProfileViewActivity.class);
        i.putExtra("CONTACT", contact);
        startActivityForResult(i, REQUEST_CODES.VIEW_PROFILE);
    }

    /**
     * Adds or removes the message according to its old isSelected value, recomputes the menu flags
     * and title, and only then flips the flag. The order matters: flipping first would invert the
     * add and remove. For example, a first long press adds the message and shows "1 selected", and
     * pressing the same row again removes it and restores the contact's name.
     */
    private void toggleItemSelection(int position) {
        SSMessage item = messages.get(position);
        if (item.isSelected)
            selectedMessages.remove(item);
        else
            selectedMessages.add(item);

        // An empty selection leaves multi-select mode. Otherwise the title shows the count.
        if (selectedMessages.size() == 0) {
            multiSelect = false;
            setActionBarTitle();
        } else {
            multiSelect = true;
            actionBar.setTitle(selectedMessages.size() + " selected");
        }

        // Copy is offered only for a single text message.
        if (selectedMessages.size() == 1 && selectedMessages.get(0).MessageType == 1) {
            copy = true;
        } else {
            copy = false;
        }

        // Forward is hidden only when the single selected message has type 6. Any other selection,
        // including several messages, allows it.
        if (selectedMessages.size() == 1 && selectedMessages.get(0).MessageType == 6) {
            forward = false;
        } else {
            forward = true;
        }

        ActivityCompat.invalidateOptionsMenu(this);
        item.isSelected = !item.isSelected;
        messagesAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the poll banner whenever a poll broadcast arrives while the screen is resumed.
     */
    private BroadcastReceiver pollReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setUpPolls();
        }
    };

    /**
     * Starts the camera with an output location and records its path in pathStorage, so the
     * IMAGE_CAPTURE result can find the photo. With no camera app it only shows a toast.
     */
    private void dispatchTakePictureIntent() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                Uri imageUri = null;
                // From API 21 the camera gets a FileProvider content URI for a temp file. Older
                // devices get a plain file URI in DCIM named with the current epoch milliseconds.
                if (Build.VERSION.SDK_INT >= 21) {
                    imageUri = FileProvider.getUriForFile(this, "com.weltevia.kenko.fileprovider", createImageFile());
                } else {

                    final File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
                    pathStorage.set(file.getAbsolutePath());
                    imageUri = Uri.fromFile(file);
                }
                // An IOException from createImageFile is ignored, and no capture starts.
                if (imageUri != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(takePictureIntent, REQUEST_CODES.IMAGE_CAPTURE);
                }
            } else {
                Toast.makeText(context, "No Camera App", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures directory, named "JPEG_" plus a yyyyMMdd_HHmmss
     * timestamp plus the random part createTempFile adds. Its path is stored so the capture result
     * can find it.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        pathStorage.set(image.getAbsolutePath());
        return image;
    }

    /**
     * Broadcasts a media-scan request for the captured file so it shows up in the device gallery.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(pathStorage.get());
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the three permission codes are handled. Each permission in the result is treated on
        // its own, so one request can both deny one permission and resume another.
        if (requestCode == REQUEST_CAMERA_CODE || requestCode == REQUEST_READ_EXTERNAL_STORAGE || requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            for (int i = 0, len = permissions.length; i < len; i++) {
                String permission = permissions[i];
                // If the rationale should not be shown, for example after the user chose not to be
                // asked again, a dialog offers the app's settings screen. Otherwise a rationale
                // dialog matching the permission is shown.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    //Take to app preferences dialog
                    boolean showRationale = shouldShowRequestPermissionRationale(permission);
                    if (!showRationale) {
                        new AlertDialog.Builder(this, R.style.YearMonthPicker)
                                .setTitle(getString(R.string.enable_access_in_app_settings))
                                .setMessage(getString(R.string.permission_app_setting_explain))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.not_now), (dialog, which) -> dialog.dismiss())
                                .setPositiveButton(R.string.go_to_app_settings, (dialog, which) -> {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // Result code 122 has no case in onActivityResult, so
                                    // returning from the settings screen changes nothing there.
                                    startActivityForResult(intent, 122);
                                })
                                .show();
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        // Each rationale dialog has a Retry button that asks for that one
                        // permission again.
                        showRationale(permission, R.string.storage_permission_denied_explain);
                    } else if (Manifest.permission.CAMERA.equals(permission)) {
                        showRationale(permission, R.string.camera_permission_denied_explain);
                    } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                        showRationale(permission, R.string.read_storage_permission_denied_explain);
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        showRationale(permission, R.string.storage_permission_denied_explain);
                    }
                } else {
                    // permission granted
                    if (Manifest.permission.CAMERA.equals(permission)) {
                        // Granted permissions resume the action that asked for them: the camera,
                        // the picker chosen by isPickPDF, or the pending PDF download.
                        dispatchTakePictureIntent();
                    } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                        if (isPickPDF)
                            pickPdf();
                        else
                            accesLibrary();
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        // With no buffered message, a granted storage permission resumes nothing.
                        if (buffMsg != null)
                            downloadFile(buffMsg);
                    }
                }
            }
        }
    }

    /**
     * The picked image returns under IMAGE_GALLERY and is resolved through getRealPathFromURI.
     */
    private void accesLibrary() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODES.IMAGE_GALLERY);
    }

    private void showRationale(String permission, int explanation) {
        new AlertDialog.Builder(this, R.style.YearMonthPicker)
                .setTitle(getString(R.string.permission_denied))
                .setMessage(getString(explanation))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.im_sure), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.retry), (dialog, which) -> {
                    // Retries always use REQUEST_CAMERA_CODE. That still works because
                    // onRequestPermissionsResult acts on the permission name, not on which of its
                    // three codes came back.
                    requestPermissionsSafely(new String[]{permission}, REQUEST_CAMERA_CODE);
                    dialog.dismiss();
                }).create().show();
    }

    /**
     * Activity result codes. ITEM_QUOTE is shared by QuotePager, ChooseQuote and SearchActivity,
     * and one case handles results from all of them.
     */
    interface REQUEST_CODES {
        int IMAGE_CAPTURE = 1;
        int IMAGE_GALLERY = 2;
        int CHOOSE_CONTACT = 3;
        int ITEM_QUOTE = 4;
        int ITEM_IMAGE = 5;
        int PICK_PDF = 6;
        int VIEW_PROFILE = 19;
    }

    /**
     * The current contact's conversation row, possibly null. It is set in onCreate, refresh and
     * messageReceiver, and read by init.
     */
    Conversation conversation;

    /**
     * Reacts only to messages from the open contact. It marks them read, clears the notification,
     * plays the tone and reloads the list. Messages from other senders are ignored here.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing id gives -1, and the null check below drops the broadcast when no message
            // matches.
            int messageId = intent.getIntExtra("MessageId", -1);

            SSMessage m = DB.getMessageById(context, messageId);
            if (m == null)
                return;

            if (m.getSenderId().equals(contact.CombinedPhoneNumber)) {
                conversation = DB.getP2PConversationByUserId(context, contact.Id);
                app.sendReadRequest(contact.CombinedPhoneNumber);
                NotificationUtils.cancelNotification(context, conversation.Id);
                NotificationToneUtil.playNotificationTone(context);
                loadData();
                DB.MarkConversationAsRead(context,conversation);
            }
        }
    };

    /**
     * Updates the subtitle only for the open contact, then saves the new LastSeen so showPresence
     * and sendChatState use it later.
     */
    private BroadcastReceiver PresenceChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String combinedPhoneNumber = intent.getStringExtra("CombinedPhoneNumber");
            // Broadcasts about other contacts are ignored.
            if (!contact.CombinedPhoneNumber.equals(combinedPhoneNumber)) return;

            String LastSeen = intent.getStringExtra("LastSeen");
            if (LastSeen.equals("Online")) {
                actionBar.setSubtitle(R.string.messaging_presence_online);
            } else {
                if (!LastSeen.equals("")) {
                    actionBar.setSubtitle(getString(R.string.date_last_seen) + LastSeen);
                } else {
                    actionBar.setSubtitle(null);
                }
            }
            contact.LastSeen = LastSeen;
        }
    };

    /**
     * The "PhoneNumber" extra is read as an int and compared with contact.Id. The list is reloaded
     * only outside multi-select, so an active selection is not rebuilt underneath the user.
     */
    private BroadcastReceiver deliveryReported = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int userId = intent.getIntExtra("PhoneNumber", -1);
            if (userId == contact.Id && !multiSelect) {
                messages.clear();
                messages.addAll(DB.getP2PMessages(context, contact.CombinedPhoneNumber, 40L));
                messagesAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The list is only redrawn, not reloaded, so rows can pick up updated cached embed data.
     */
    private BroadcastReceiver cacheUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messagesAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Matches the reporting number case-insensitively against the open contact, and reloads
     * outside multi-select only, like deliveryReported.
     */
    private BroadcastReceiver readReported = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String user = intent.getStringExtra("PhoneNumber");
            if (user.equalsIgnoreCase(contact.CombinedPhoneNumber) && !multiSelect) {
                messages.clear();
                messages.addAll(DB.getP2PMessages(context, contact.CombinedPhoneNumber, 40L));
                messagesAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * After an XMPP reconnect, the read request for the open thread is sent again.
     */
    private BroadcastReceiver xmppConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            app.sendReadRequest(contact.CombinedPhoneNumber);
        }
    };

    /**
     * For the open contact, COMPOSING shows the typing template with '%' replaced by the contact's
     * name. Any other state puts back the presence subtitle from showPresence.
     */
    private BroadcastReceiver chatStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = intent.getStringExtra("USER_ID");
            if (userId.equalsIgnoreCase(contact.CombinedPhoneNumber)) {
                String state = intent.getStringExtra("CHAT_STATE");
                LogUtil.log("Chat State : " + state);

                if (state.equalsIgnoreCase("COMPOSING"))
                    actionBar.setSubtitle(getString(R.string.messaging_presence_composing).replace("%", getName()));
                else
                    showPresence();
            }
        }
    };
}
