/*
 * Shows the stored quote and PDF documents that DB.getFolderDocs returns for the current search
 * text, under a header with their count and the date of the last entry. Tapping a row opens a
 * quote (MessageType 3) in QuotePager, or downloads and opens a PDF (MessageType 5) through
 * DownloadManager after the storage permission is granted. A long press starts multi-select, and
 * the options menu then switches from draft and search to forward and delete. Results from the
 * chooser activities (request codes 1090 to 1092) either forward the selection through
 * App.sendMessage or save a new draft and broadcast it. listQuotes, listSelectedQuotes,
 * multiSelect and searchFilter are shared by the list callbacks, the menu callbacks and the
 * adapter.
 */
package com.weltevia.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltevia.R;
import com.weltevia.activities.ActivityChooseRecipient;
import com.weltevia.activities.ChooseQuote;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.QuotePager;
import com.weltevia.blueprints.App;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.holders.Pdf;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.DraftUploadStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.Group;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.FileSystemManager;
import com.weltevia.utilities.LogUtil;
import com.weltevia.xmpp.models.CompanyMessageData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotesFragment extends BaseFragment {

    /**
     * Set in onCreate by casting getActivity(), so this fragment can only be hosted by
     * HomeActivity; any other host throws ClassCastException.
     */
    HomeActivity parentActivity;
    ActionBar actionBar;
    String pageTitle;

    /**
     * Message whose download waited on the storage permission; onRequestPermissionsResult passes
     * it back to downloadFile once the permission is granted.
     */
    private SSMessage buffMsg;
    /**
     * dm, enqueue and file describe the single download in flight and are shared with the
     * receiver; starting a second download overwrites them, so the receiver only tracks the latest
     * one.
     */
    private DownloadManager dm;
    private long enqueue;
    private File file;

    TextView tvQuotesHeader;

    /**
     * Backs quotesAdapter; ListView positions are one higher than indexes here because of the
     * header row.
     */
    List<SSMessage> listQuotes = new ArrayList<>();
    /**
     * Holds exactly the messages whose isSelected flag is true; selectItem and clearSelection keep
     * the flag and this list in step.
     */
    List<SSMessage> listSelectedQuotes = new ArrayList<>();
    /**
     * Becomes true when listSelectedQuotes is non-empty and false when it is empty, as set in
     * selectItem and clearSelection; it drives the menu, the checkboxes and the search guards.
     */
    Boolean multiSelect = false;
    private LayoutInflater inflater;
    private View selectionCountWrapper;
    private TextView tvSelectionCount;
    private Button btnDeselect;
    private MenuItem menuSearch;
    private SearchView searchView;
    /**
     * An empty string means no filter; the value is passed both to DB.getFolderDocs and to
     * QuotePager.
     */
    private String searchFilter = "";
    /**
     * Request code for the permission request, also reused when the app settings screen is opened.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 244;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (HomeActivity) getActivity();
        actionBar = parentActivity.getSupportActionBar();
        pageTitle = parentActivity.getResources().getString(R.string.drawer_item_3);
        setHasOptionsMenu(true);
        AnalyticsUtil.logPageOpened("Quotes_Page");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is shared with the host activity, so the title is set again every time
        // this page resumes.
        actionBar.setTitle(pageTitle);
        // Reloading on each resume picks up quotes changed or removed while another screen was in
        // front.
        initData();
    }

    @Override
    public void onDestroy() {
        // The receiver is registered only while a download is pending, and unregistering a
        // receiver that is not registered throws IllegalArgumentException, so that case is caught
        // and ignored.
        try {
            parentActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // The receiver was not registered.
        }
        super.onDestroy();
    }

    private void initData() {
        // Replaces the list with fresh objects from the database, so any selected items now belong
        // to the old list.
        listQuotes = DB.getFolderDocs(parentActivity, searchFilter);
        // Logs each item and makes one extra DB.getMessageById query per item; the loop only
        // writes logs.
        for (SSMessage m : listQuotes){
            LogUtil.log("M: " + m.TimeStamp);
            LogUtil.log("M: " + m);
            LogUtil.log("M: " + DateUtils.getDateNumerical(m.TimeStamp));
            LogUtil.log("NM : " + DB.getMessageById(parentActivity,m.Id));
        }
        // Selected messages are no longer in the new list, so an open selection is dropped rather
        // than kept pointing at stale objects.
        if (multiSelect) {
            clearSelection();
        }
        setHeader();
        quotesAdapter.notifyDataSetChanged();
    }

    private void setHeader() {
        // The resource text holds placeholders; with 4 quotes, "_1_" becomes "4" and "_2_" becomes
        // the numerical date of the last list element. An empty or null list uses the separate nil
        // string instead.
        String quoteCount = parentActivity.getResources().getString(R.string.quotes_count);
        if (listQuotes == null || listQuotes.size() == 0) quoteCount = parentActivity.getResources().getString(R.string.quotes_count_nil);
        else {
            quoteCount = quoteCount.replace("_1_", "" + listQuotes.size());
            quoteCount = quoteCount.replace("_2_", "" + DateUtils.getDateNumerical(listQuotes.get(listQuotes.size() - 1).TimeStamp));
        }
        // Html.fromHtml lets the string resources carry markup.
        tvQuotesHeader.setText(Html.fromHtml(quoteCount));
    }

    /**
     * Clears the isSelected flag on every selected message first, so the adapter stops
     * highlighting them after the list is emptied.
     */
    private void clearSelection() {
        for (SSMessage m : listSelectedQuotes) {
            m.isSelected = false;
        }
        listSelectedQuotes.clear();
        multiSelect = false;
        // Triggers onPrepareOptionsMenu, which hides forward and delete now that multiSelect is
        // false.
        parentActivity.invalidateOptionsMenu();
        quotesAdapter.notifyDataSetChanged();
        selectionCountWrapper.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that onViewCreated can inflate the list header with the same inflater.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_quotes, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ListView lvQuotes = (ListView) v.findViewById(R.id.lvQuotes);

        // Inflated with lvQuotes as parent for layout params but not attached; addHeaderView
        // attaches it below.
        View quoteListHeader = inflater.inflate(R.layout.quote_list_header, lvQuotes, false);
        tvQuotesHeader = (TextView) quoteListHeader.findViewById(R.id.tvQuotesHeader);

        // The header is added before setAdapter, which older Android versions require.
        lvQuotes.addHeaderView(quoteListHeader);

        lvQuotes.setAdapter(quotesAdapter);
        // Position 0 is the header, so a tap on the first quote arrives as i = 1 and maps to
        // listQuotes.get(0).
        lvQuotes.setOnItemClickListener((adapterView, view, i, l) -> {
            if (i == 0) return;
            SSMessage item = listQuotes.get(i - 1);
            if (multiSelect)
                selectItem(item);
            else {
                // Only message types 3 (quote) and 5 (PDF) react to a tap; any other type is
                // ignored.
                if (item.MessageType == 3) openQuote(item);
                else if (item.MessageType == 5) downloadFile(item);
            }
        });

        lvQuotes.setOnItemLongClickListener((adapterView, view, i, l) -> {
            // Starts selection only outside multi-select and not on the header. Returning false
            // leaves the event unconsumed, so during multi-select a long press is treated like an
            // ordinary tap.
            if (!multiSelect && i != 0) {
                final SSMessage item = listQuotes.get(i - 1);
                selectItem(item);
                return true;
            }
            return false;
        });

        selectionCountWrapper = v.findViewById(R.id.wrapperSelectionCount);
        tvSelectionCount = (TextView) v.findViewById(R.id.tvSelectionCount);
        btnDeselect = (Button) v.findViewById(R.id.btnDeselect);
        // Deselect clears the whole selection in one step.
        btnDeselect.setOnClickListener(view -> clearSelection());
    }

    private void downloadFile(SSMessage message) {
        // Without the permission, the message is buffered and the permission requested; the
        // download is retried from onRequestPermissionsResult.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The message Body is JSON for Pdf, and its URL is relative to the base returned by
            // DeveloperControl.getS3Url.
            Pdf pdf = new Gson().fromJson(message.Body, Pdf.class);
            String downloadPath = DeveloperControl.getS3Url(parentActivity) + pdf.getUrl();
            // The local filename is the last path segment of the URL, e.g. "docs/7/offer.pdf"
            // gives "offer.pdf", so documents with the same name share one local file.
            String[] split = pdf.getUrl().split("/");
            String filename = split[split.length - 1];
            file = new File(FileSystemManager.getFilesDirectoryPath(), filename);
            // An existing local copy is opened straight away with no network request.
            if (file.exists()) {
                FileSystemManager.openPdfFile(file, parentActivity);
            } else {
                dm = (DownloadManager) parentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadPath));
                request.setMimeType("application/pdf");
                request.setTitle(filename);
                request.setDestinationUri(Uri.fromFile(file));
                // The receiver is registered before enqueueing, so a completion broadcast cannot
                // arrive before it is listening.
                parentActivity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                try {
                    // The returned id is kept so the receiver can recognise this download's
                    // completion.
                    enqueue = dm.enqueue(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If enqueueing fails, no completion will come, so the receiver registered
                    // above is removed again.
                    parentActivity.unregisterReceiver(receiver);
                }
            }
        } else {
            buffMsg = message;
            requestPermissionsSafely(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception while handling the completion ends in the "Failed to open pdf." toast.
            try {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // Completion broadcasts can come from any download; the receiver unregisters
                    // only when the id matches this fragment's download.
                    if (downloadId == enqueue) {
                        parentActivity.unregisterReceiver(receiver);
                    }

                    // The status is looked up by the stored enqueue id, not by the id carried in
                    // the broadcast.
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    try {
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // The PDF opens only when the status is STATUS_SUCCESSFUL; other
                            // statuses return without a message.
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                FileSystemManager.openPdfFile(file, parentActivity);
                            }
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even when reading the
                        // status throws.
                        c.close();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(parentActivity, "Failed to open pdf.", Toast.LENGTH_LONG).show();
            }
        }
    };

    private void openQuote(SSMessage item) {
        Intent i = new Intent(parentActivity, QuotePager.class);
        i.putExtra("Draft", true);
        i.putExtra("Id", item.Id);
        i.putExtra("SearchParameter",searchFilter);
        // Request code 1092 is handled in onActivityResult together with 1091.
        startActivityForResult(i, 1092);
    }

    private void selectItem(SSMessage item) {
        // Toggles the flag and mirrors it into listSelectedQuotes. Deselecting the last selected
        // item leaves the list empty, so multiSelect turns false and the count bar hides.
        item.isSelected = !item.isSelected;
        if (item.isSelected)
            listSelectedQuotes.add(item);
        else
            listSelectedQuotes.remove(item);

        multiSelect = listSelectedQuotes.size() > 0;
        if (multiSelect) {
            selectionCountWrapper.setVisibility(View.VISIBLE);
            // One item gives the singular text; 3 items give "3 quotes selected.".
            if (listSelectedQuotes.size() == 1)
                tvSelectionCount.setText("1 quote selected.");
            else
                tvSelectionCount.setText(listSelectedQuotes.size() + " quotes selected.");
        } else {
            selectionCountWrapper.setVisibility(View.GONE);
        }
        // Refreshes the menu and the rows, so checkboxes and highlights follow the new selection.
        parentActivity.invalidateOptionsMenu();
        quotesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Forward and delete show only during multi-select, draft and search only outside it,
            // and all four hide while the drawer is open. Any exception here is ignored, so
            // preparing the menu never fails.
            menu.findItem(R.id.action_forward).setVisible(multiSelect && !parentActivity.isDrawerOpen());
            menu.findItem(R.id.action_delete).setVisible(multiSelect && !parentActivity.isDrawerOpen());
            menu.findItem(R.id.action_draft).setVisible(!multiSelect && !parentActivity.isDrawerOpen());
            menu.findItem(R.id.action_search).setVisible(!multiSelect && !parentActivity.isDrawerOpen());
            if (multiSelect) {
                // Collapsing fires onMenuItemActionCollapse, which skips the reset while
                // multiSelect is true, so the active filter and the selection are kept.
                menuSearch.collapseActionView();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items that were already in the menu before the quotes menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_quotes, menu);
        menuSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String arg0) {
                // Ignored during multi-select, because initData would clear the selection, and
                // ignored when the text equals the current filter ignoring case; typing "Offer"
                // after "offer" does not reload.
                if (!multiSelect && !arg0.equalsIgnoreCase(searchFilter)) {
                    if (arg0.length() > 0)
                        searchFilter = arg0;
                    else
                        searchFilter = "";
                    initData();
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing search removes the filter and reloads, except when the collapse comes
                // from onPrepareOptionsMenu during multi-select.
                if (!multiSelect) {
                    searchFilter = "";
                    initData();
                }
                return true;
            }

            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                confirmDeletion();
                break;

            case R.id.action_draft:
                createDraft();
                break;

            case R.id.action_forward:
                pickContact();
                break;

            default:
                break;
        }
        // The superclass result is returned for every item, so these cases do not mark the event
        // as handled here.
        return super.onOptionsItemSelected(item);
    }

    private void createDraft() {
        Intent i = new Intent(parentActivity, ChooseQuote.class);
        i.putExtra("Draft", true);
        // Request code 1091 returns a new quote text to onActivityResult.
        startActivityForResult(i, 1091);
    }

    private void pickContact() {
        Intent i = new Intent(parentActivity, ActivityChooseRecipient.class);
        // Request code 1090 returns the chosen recipient for forwarding the current selection.
        startActivityForResult(i, 1090);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result is expected to carry data; RECIPIENT may be null in the draft flows.
        if (resultCode == Activity.RESULT_OK) {
            Conversation conversation = (Conversation) data.getSerializableExtra("RECIPIENT");
            if (requestCode == 1090) {
                forwardSelected(conversation);
            } else if (requestCode == 1091 || requestCode == 1092) {
                String quote = data.getStringExtra("Quote");
                SSMessage m = new SSMessage(quote);
                if (conversation != null) {
                    listSelectedQuotes.add(m);
                    forwardSelected(conversation);
                } else {
                    DB.addMessage(parentActivity,m);
                    // Inserted at the front so it shows at the top without a reload;
                    // clearSelection then refreshes the adapter.
                    listQuotes.add(0, m);
                    clearSelection();
                    Toast.makeText(parentActivity, "Saved as Draft", Toast.LENGTH_LONG).show();
                    // Explicit broadcast to DraftUploadStarterReceiver carrying the saved draft.
                    Intent i = new Intent(parentActivity, DraftUploadStarterReceiver.class);
                    i.putExtra("Draft", m);
                    parentActivity.sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Each selected message is sent to the conversation's reference id and the returned message is
     * put at index 0, so with A then B selected, B ends up above A.
     */
    private void forwardSelected(Conversation c) {
        for (SSMessage m : listSelectedQuotes)
            listQuotes.add(0, ((App) parentActivity.getApplication()).sendMessage(m.Body, String.valueOf(c.getReferenceId()), m.MessageType));
        clearSelection();
        Toast.makeText(parentActivity, "Forwarded", Toast.LENGTH_LONG).show();
    }

    /**
     * Deletion happens only on the positive button; the negative button just closes the dialog.
     */
    private void confirmDeletion() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity)
                .setTitle(getString(R.string.dialog_confirm_deletion))
                .setMessage(getString(R.string.dialog_message_confirm_deletion))
                .setPositiveButton(getString(R.string.dialog_delete),
                        (dialog1, which) -> deleteSelected())
                .setNegativeButton(android.R.string.no,
                        (dialog1, which) -> {
                            // do nothing
                        });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
        // getButton returns the button only after show(), which is why the colour is set
        // afterwards.
        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) b.setTextColor(Color.RED);
    }

    private void deleteSelected() {
        // Deletes from the database and then from the in-memory list; the header is refreshed by
        // hand because initData is not called.
        DB.deleteMessages(parentActivity,listSelectedQuotes);
        listQuotes.removeAll(listSelectedQuotes);
        clearSelection();
        setHeader();
        Toast.makeText(parentActivity, "Deleted", Toast.LENGTH_LONG).show();
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes belong to other handlers and are ignored.
        if (requestCode != REQUEST_WRITE_EXTERNAL_STORAGE) {
            return;
        }
        // permissions and grantResults are parallel arrays, so index i pairs a permission with its
        // result.
        int permissionsLen = permissions.length;
        for (int i = 0; i < permissionsLen; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // After a denial, false here means the system will not show the request again, so
                // only the app settings screen can grant it.
                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                if (!showRationale) {
                    new AlertDialog.Builder(parentActivity, R.style.YearMonthPicker)
                            .setTitle(getString(R.string.enable_access_in_app_settings))
                            .setMessage(getString(R.string.permission_app_setting_explain))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.not_now),
                                    (dialog1, which) -> dialog1.dismiss())
                            .setPositiveButton(R.string.go_to_app_settings,
                                    (dialog1, which) -> {
                                        dialog1.dismiss();
                                        // Move the app into setting screen
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", parentActivity.getPackageName(), null);
                                        intent.setData(uri);
                                        // Opens this app's details page in system settings, where
                                        // the user can enable the permission.
                                        startActivityForResult(intent, REQUEST_WRITE_EXTERNAL_STORAGE);
                                    })
                            .show();
                } else {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        showRationale(permission, R.string.storage_permission_denied_explain);
                    }
                }
            } else { // Permission granted, retry the pending download
                // After a grant, the buffered message is downloaded; with no buffered message
                // nothing happens.
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    if (buffMsg != null) {
                        downloadFile(buffMsg);
                    }
                }
            }
        }
    }

    /**
     * Retry asks again with the same request code, so the answer returns through
     * onRequestPermissionsResult.
     */
    private void showRationale(String Permission, int Message) {
        new AlertDialog.Builder(parentActivity, R.style.YearMonthPicker)
                .setTitle(getString(R.string.permission_denied))
                .setMessage(getString(Message))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.im_sure),
                        (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.retry),
                        (dialog, which) -> {
                            requestPermissionsSafely(new String[]{Permission}, REQUEST_WRITE_EXTERNAL_STORAGE);
                            dialog.dismiss();
                        })
                .create().show();
    }

    /**
     * Adapter positions here exclude the header, so they match listQuotes indexes directly.
     */
    BaseAdapter quotesAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return listQuotes.size();
        }

        @Override
        public SSMessage getItem(int i) {
            return listQuotes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the int value of the message Id, widened to long.
            return getItem(i).Id.intValue();
        }

        @Override
        public View getView(int i, View v, ViewGroup vGroup) {
            Holder holder;
            // Rows are recycled: the Holder stored in the view's tag saves repeated findViewById
            // calls.
            if (v == null) {
                v = View.inflate(parentActivity, R.layout.quote_list_item, null);
                holder = new Holder();
                holder.ivSendingStatus = (ImageView) v.findViewById(R.id.ivSendingStatus);
                holder.tvQuoteTitle = (TextView) v.findViewById(R.id.tvQuoteTitle);
                holder.tvSenderInfo = (TextView) v.findViewById(R.id.tvSenderInfo);
                holder.tvSectionTimeStamp = (TextView) v.findViewById(R.id.tvSectionTimeStamp);
                holder.wrapperQuoteItem = v.findViewById(R.id.wrapperQuoteItem);
                holder.cbSelected = (CheckBox) v.findViewById(R.id.cbSelected);
                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }

            SSMessage item = getItem(i);
            String content = "";

            // A quote Body is a JSON array whose first object's "value" becomes the title, e.g.
            // [{"value":"Hello"}] gives "Hello". For outgoing OA messages the array is inside
            // CompanyMessageData text. Parse failures are logged and the title stays empty.
            if (item.MessageType == 3) {
                try {
                    JSONArray ja = null;
                    if(item.getCategory() == SSMessage.CATEGORIES.OA && !item.Incoming)
                    {
                        CompanyMessageData msg = new Gson().fromJson(item.Body, CompanyMessageData.class);
                        ja = new JSONArray(msg.getText());
                    }
                    else
                        ja = new JSONArray(item.Body);
                    JSONObject jo = ja.getJSONObject(0);
                    content = jo.getString("value");
                } catch (Exception e) {
                    LogUtil.log("Draft: "+item);
                    LogUtil.log("Error: " + e.getMessage());
                }
            } else if (item.MessageType == 5) {
                // For PDFs the title is the document name from the Pdf JSON.
                Pdf pdf = new Gson().fromJson(item.Body, Pdf.class);
                content = pdf.getName();
            }

            //sender info calculation
            String myName = new UserPreferences(parentActivity).getFullName();

            // These defaults are the draft label and icons; the branches below replace them for
            // shared, received and sent items.
            String senderName = getString(R.string.folder_page_title_draft);
            int iconDraft = R.drawable.folder_quote_draft;
            int iconDocSourceType = R.drawable.folder_pdf_sent;

            if (item.getCategory() == SSMessage.CATEGORIES.DRAFT) {
                senderName += " " + myName;
            } else if (item.getCategory() == SSMessage.CATEGORIES.SHARE) {
                senderName = getString(R.string.folder_page_title_shared);
                iconDraft = R.drawable.folder_quote_shared;
            } else {
                String person = myName;
                // For P2P the sender id is parsed as an Integer and looked up; the label falls
                // back to "someone", then the first name, or the phone number when the first name
                // is empty.
                if (item.getCategory() == SSMessage.CATEGORIES.P2P) {
                    person = "someone";
                    User c = DB.getContactById(parentActivity, Integer.valueOf(item.getSenderId()));
                    if (c != null) {
                        if (!TextUtils.isEmpty(c.FirstName))
                            person = c.FirstName;
                        else person = c.CombinedPhoneNumber;
                    }
                } else if (item.getCategory() == SSMessage.CATEGORIES.GROUP) {
                    // Group rows name the contact only for incoming items, then append the group,
                    // e.g. "Kim@Sales"; if the group is unknown, " from past group" is appended
                    // instead.
                    person = "";
                    if (item.Incoming) {
                        person = "someone";
                        User c = DB.getContactById(parentActivity, item.getReferenceId());
                        if (c != null) {
                            if (!TextUtils.isEmpty(c.FirstName))
                                person = c.FirstName;
                            else person = c.CombinedPhoneNumber;
                        }
                    }
                    Group g = DB.getGroupById(parentActivity, item.getReferenceId());
                    if (g != null)
                        person += "@" + g.name;
                    else person += " from past group";
                }else if (item.getCategory() == SSMessage.CATEGORIES.OA) {
                    // Channel rows show "#" plus the channel name, or "#channel" when it is not
                    // found.
                    Channel c = DB.getChannelById(parentActivity, item.getReferenceId());
                    if (c != null)
                        person = "#" + c.getName();
                    else person = "#channel";
                }
                // Direction decides the label and both icon choices; the quote or PDF icon is
                // picked further down by message type.
                if (item.Incoming) {
                    senderName = getString(R.string.folder_page_title_received);
                    iconDraft = R.drawable.folder_quote_received;
                    iconDocSourceType = R.drawable.folder_pdf_received;
                } else {
                    senderName = getString(R.string.folder_page_title_sent);
                    iconDraft = R.drawable.folder_quote_sent;
                    iconDocSourceType = R.drawable.folder_pdf_sent;
                }
                senderName += " " + person;
            }
            holder.tvSenderInfo.setText(senderName);

            holder.tvQuoteTitle.setText(content);

            if (item.MessageType == 3) {
                Picasso.with(parentActivity).load(iconDraft).into(holder.ivSendingStatus);
            } else {
                Picasso.with(parentActivity).load(iconDocSourceType).into(holder.ivSendingStatus);
            }

            if (item.isSelected) {
                holder.wrapperQuoteItem.setBackgroundColor(getResources().getColor(R.color.quote_list_item_selected));
            } else {
                holder.wrapperQuoteItem.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.cbSelected.setChecked(item.isSelected);
            // INVISIBLE keeps the checkbox's space, so row content does not shift when
            // multi-select starts.
            if (multiSelect) {
                holder.cbSelected.setVisibility(View.VISIBLE);
            } else {
                holder.cbSelected.setVisibility(View.INVISIBLE);
            }

            // A day header shows on the first row and wherever a row's day differs from the row
            // above, e.g. three rows from one day show a header only on the first of them.
            if (i <= 0 || !DateUtils.isSameDay(item.TimeStamp, getItem(i - 1).TimeStamp)) {
                holder.tvSectionTimeStamp.setVisibility(View.VISIBLE);
                holder.tvSectionTimeStamp.setText(DateUtils.getSectionDateForQuotes(parentActivity, item.TimeStamp));
            } else {
                holder.tvSectionTimeStamp.setVisibility(View.GONE);
            }
            return v;
        }

        // Caches a row's child views between getView calls.
        class Holder {
            ImageView ivSendingStatus;
            TextView tvQuoteTitle, tvSenderInfo, tvSectionTimeStamp;
            View wrapperQuoteItem;
            CheckBox cbSelected;
        }
    };

}
