package com.weltevia.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.activities.DeleteContactsActivity;
import com.weltevia.activities.DeletedContactsActivity;
import com.weltevia.activities.FlaggedContactsActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.ProfileViewActivity;
import com.weltevia.adapters.ContactsAdapter;
import com.weltevia.blueprints.App;
import com.weltevia.preferences.PinPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ContactsSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PhoneContact;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AccessHelper;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ContactsFragment extends Fragment
{
    // Activities
    private HomeActivity parentActivity;

    // Search
    private String filter;
    private boolean searching;
    private MenuItem search;

    // Contacts
    private ListView contactsLv;
    private boolean isAdmin;
    List<User> filteredContacts = new ArrayList<>();
    private List<User> allContacts = new ArrayList<>();
    private List<User> contacts = new ArrayList<>();
    private User selectedContact;

    private ActionBar actBar;
    private static final int REQUEST_READ_CONTACTS_CODE = 155;

    ProgressDialog pDialog;

    ContactsAdapter ssAdapter;

    TextView tvStatsDeletedContacts, tvStatsTotalContacts, tvStatsOnlineToday, tvStatsOnlineThisWeek;
    View wrapperStats;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Contacts_Page");
        setHasOptionsMenu(true);

        // The host must be a HomeActivity, otherwise this cast throws. One progress dialog is
        // created here and reused with different titles.
        parentActivity = (HomeActivity) getActivity();
        actBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        pDialog = new ProgressDialog(parentActivity);
        pDialog.setMessage("Please wait...");

        isAdmin = AccessHelper.isAdmin(parentActivity);


        // isRefreshContact starts true, so granting the permission here right after opening starts
        // a contacts sync.
        boolean hasPermision = hasPermission(Manifest.permission.READ_CONTACTS);
        if (!hasPermision) requestPermissionsSafely(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        contactsLv = (ListView) v.findViewById(R.id.listViewContacts);
        ssAdapter = new ContactsAdapter(parentActivity, filteredContacts);
        contactsLv.setAdapter(ssAdapter);

        contactsLv.setOnItemClickListener((parent, view, position, id) ->
        {
            // filteredContacts is the adapter's list, so position indexes it directly.
            User item = filteredContacts.get(position);
            // Device phone contacts have no profile screen, so taps on them are ignored.
            if (!(item instanceof PhoneContact))
            {
                // Kept so onActivityResult knows which user the profile screen was opened for.
                selectedContact = item;

                // user has selected a contact to view the profile
                viewContactsProfile(item);
            }
        });

        // disabled search button
        v.findViewById(R.id.svContacts).setVisibility(View.GONE);

        if (isAdmin)
        {
            wrapperStats = v.findViewById(R.id.wrapperStats);
            wrapperStats.setVisibility(View.VISIBLE);
            tvStatsDeletedContacts = (TextView) v.findViewById(R.id.tvStatDeletedContacts);
            tvStatsTotalContacts = (TextView) v.findViewById(R.id.tvStatTotalContacts);
            tvStatsOnlineToday = (TextView) v.findViewById(R.id.tvStatOnlineToday);
            tvStatsOnlineThisWeek = (TextView) v.findViewById(R.id.tvStatOnlineThisWeek);
            displayStats();
        }
    }

    private void viewContactsProfile(final User contact)
    {
        Intent i = new Intent(parentActivity, ProfileViewActivity.class);
        i.putExtra("CONTACT", contact);
        startActivityForResult(i, REQUEST_CODES.PROFILE_VIEW);
    }

    private void setActionBarTitle()
    {
        if (actBar != null)
        {
            actBar.setTitle(R.string.drawer_item_2);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_action_menu, menu);

        search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Collapsing fires onMenuItemActionCollapse, which clears the filter and shows the
                // full list again.
                search.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                // An empty query becomes null, which filterContacts treats as "show all".
                if (query.length() > 0) filter = query;
                else filter = null;
                filterContacts();
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem)
            {
                searching = true;
                // onPrepareOptionsMenu is called directly so the other items hide or show as soon
                // as search opens or closes. Returning true lets the expand or collapse go ahead.
                onPrepareOptionsMenu(menu);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem)
            {
                searching = false;
                onPrepareOptionsMenu(menu);
                filter = null;
                filterContacts();
                return true;
            }
        });
    }

    private void filterContacts()
    {
        // filteredContacts is the list the adapter was built with, so it must be changed in place
        // with clear and addAll. Assigning a new list would leave the ListView showing stale data.
        filteredContacts.clear();
        // A null or empty query shows every contact.
        if (filter == null || filter.length() == 0)
        {
            filteredContacts.addAll(allContacts);
        }
        // process query
        else
        {
            User item;
            String name, phoneNumber, company, email;
            int iLim = allContacts.size();
            for (int i = 0; i < iLim; i++)
            {
                item = allContacts.get(i);

                // First and last name are joined with no space, so "annlee" matches Ann Lee but
                // "ann lee" does not.
                name = (item.FirstName + item.LastName);
                phoneNumber = item.PhoneNumber;
                company = StringHelper.getClean(item.Company);
                email = StringHelper.getClean(item.EmailId);

                name = name.toLowerCase();
                phoneNumber = phoneNumber.toLowerCase();
                company = company.toLowerCase();
                email = email.toLowerCase();
                // This lowercases the shared filter field itself. Doing it on every pass has no
                // further effect after the first.
                filter = filter.toLowerCase();

                if (name.contains(filter) || phoneNumber.contains(filter) || company.contains(filter)
                        || email.contains(filter))
                {
                    filteredContacts.add(item);
                }
            }
        }

        // prioritize the pinned contacts if admin
        if (AccessHelper.isAdmin(parentActivity)) sortPinnedContacts();

        // The adapter is only told to redraw here. Every change to filteredContacts must go
        // through this method or call this afterwards.
        ssAdapter.notifyDataSetChanged();
    }

    private void sortPinnedContacts()
    {
        List<User> temp = new ArrayList<>();
        for (User c : filteredContacts)
        {
            if (c.isPinned) temp.add(c);
        }

        User u;
        // Walking the pinned list backwards while inserting at index 0 keeps the pinned users in
        // their original relative order. For example, [A, P1, B, P2] becomes [P2, A, P1, B] and
        // then [P1, P2, A, B].
        for (int iLim = temp.size() - 1, i = iLim; i >= 0; i--)
        {
            u = temp.get(i);
            u.isPinned = true;
            // Removing before re-inserting keeps each pinned user in the list once. Inserting
            // alone would leave duplicates.
            filteredContacts.remove(u);
            filteredContacts.add(0, u);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        try
        {
            // Everything is hidden while the drawer is open. The delete, flagged and deleted
            // actions also need admin rights.
            menu.findItem(R.id.action_search).setVisible(!parentActivity.isDrawerOpen());
            menu.findItem(R.id.contact_action_refresh).setVisible(!parentActivity.isDrawerOpen() && !searching);
            menu.findItem(R.id.contact_action_contacts).setVisible(!parentActivity.isDrawerOpen()&& !searching);
            menu.findItem(R.id.action_delete).setVisible(isAdmin && !parentActivity.isDrawerOpen() && !searching);
            menu.findItem(R.id.action_flagged).setVisible(isAdmin && !parentActivity.isDrawerOpen() && !searching);
            menu.findItem(R.id.action_deleted).setVisible((isAdmin && !parentActivity.isDrawerOpen() && !searching));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_flagged:
                viewFlaggedContacts();
                break;

            case R.id.action_deleted:
                showDeletedContacts();
                break;

            case R.id.action_delete:
                deleteSelected();
                break;

            case R.id.contact_action_refresh:
                // This records which action asked for the permission, so
                // onRequestPermissionsResult can continue with the same action once it is granted.
                isRefreshContact = true;
                boolean hasPermision = hasPermission(Manifest.permission.READ_CONTACTS);
                if (!hasPermision) requestPermissionsSafely(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS_CODE);
                else
                {
                    Intent ix = new Intent(getActivity(), ContactsSyncStarterReceiver.class);
                    ix.putExtra("HAS_CONTACTS_PERMISSION", true);
                    if (parentActivity != null) parentActivity.sendBroadcast(ix);
                }
                break;

            case R.id.contact_action_contacts:
                isRefreshContact = false;
                boolean hasPermission = hasPermission(Manifest.permission.READ_CONTACTS);
                if (!hasPermission) requestPermissionsSafely(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS_CODE);
                else
                {
                    pDialog.setTitle("Opening contacts");
                    pDialog.show();
                    showContacts();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDeletedContacts()
    {
        Intent i = new Intent(parentActivity, DeletedContactsActivity.class);
        startActivity(i);
    }

    private void viewFlaggedContacts()
    {
        Intent i = new Intent(parentActivity, FlaggedContactsActivity.class);
        startActivity(i);
    }

    private void deleteSelected()
    {
        Intent i = new Intent(parentActivity, DeleteContactsActivity.class);
        startActivity(i);
    }

    private void showContacts()
    {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        startActivity(intent);
    }



    // =================================================================================================================
    // region  █▀▀█ ▒█▀▀█ █▀▀ █  █ █▀▀ █▀▀█ █▀▀█ ▀▀█▀▀

    private BroadcastReceiver ContactsSyncedListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Boolean success = intent.getBooleanExtra("Success", false);

            // The dialog is dismissed whether or not the sync succeeded. The list is reloaded only
            // on success.
            if (pDialog != null && pDialog.isShowing())
            {
                pDialog.dismiss();
            }

            if (success)
            {
                reloadPhoneContacts();
            }
        }
    };

    private BroadcastReceiver PresenceChangeListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadPhoneContacts();
        }
    };

    private boolean isRefreshContact = true;
    // endregion

    // =================================================================================================================
    // region  █▀▀ █  █ █▀▀ █▀▀█ █░░█ █▀▀
    @Override
    public void onResume()
    {
        super.onResume();


        setActionBarTitle();

        if (parentActivity != null) reloadPhoneContacts();

        // This covers returning from the insert-contact screen, which was started with the dialog
        // showing.
        if (pDialog != null && pDialog.isShowing())
        {
            pDialog.dismiss();
        }

        // PresenceChanged arrives only through LocalBroadcastManager, so in-process senders only.
        // The sync result comes through the activity's global receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(PresenceChangeListener, new IntentFilter("PresenceChanged"));
        getActivity().registerReceiver(ContactsSyncedListener, new IntentFilter("com.weltevia.broadcast.contacts.synced"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // These must mirror the registrations in onResume. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(PresenceChangeListener);
        getActivity().unregisterReceiver(ContactsSyncedListener);
    }
    // endregion


    // =================================================================================================================
    // region  █░░█ █▀▀█ █▀▀▄ █▀▀ █░░ ▀█▀ █▀▀▄ █▀▀
    private BroadcastReceiver profileUpdated = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadPhoneContacts();
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // Register for Profile Updated.
        getActivity().registerReceiver(this.profileUpdated, new IntentFilter("com.weltevia.broadcast.profile.synced"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Un Register for Profile Updated.
        getActivity().unregisterReceiver(this.profileUpdated);
    }
    // endregion

    // =================================================================================================================
    // region  █░░ █▀▀█ █▀▀█ █▀▀▄
    private void reloadPhoneContacts()
    {
        allContacts.clear();

        if (isAdmin)
        {
            // contacts must be assigned before displayStats runs, because the stats are counted
            // from this field.
            contacts = DB.getRecentsContacts(getActivity());

            // Get the pinned contacts from preferences
            List<Integer> pinned = new PinPreferences(parentActivity).getPinnedContacts();
            for (User u : contacts)
            {
                // Pins are only ever set here, never cleared. Users are reloaded from DB on each
                // call, which is what drops stale pins.
                if (pinned.contains(u.Id)) u.isPinned = true;
            }

            // This writes to the stat TextViews bound in onViewCreated. It is only reached for
            // admins, the same condition under which they are bound.
            displayStats();
        }
        else
            contacts = DB.getContacts(getActivity());

        allContacts.addAll(contacts);
        // App users come first and device phone contacts follow. Re-filtering keeps any active
        // search query applied to the fresh data.
        allContacts.addAll(DB.getPhoneContacts(parentActivity));
        filterContacts();


    }

    private void displayStats()
    {
        long deleted = DB.getDeletedContactsCount(parentActivity);
        // Both counters start at the full list and are decremented per user, so they can never
        // exceed the total shown.
        int onlineThisWeek = contacts.size(), onlineToday = onlineThisWeek;

        // see who is online today
        Date now = new Date();
        long secondsNow = now.getTime() / 1000;
        long lastActivity;
        Calendar calToday = Calendar.getInstance();
        calToday.setTimeInMillis(now.getTime());
        // MILLISECOND is left as it was, but dividing by 1000 below drops it, so secondsToday is
        // exactly midnight in the device's time zone.
        calToday.set(Calendar.HOUR_OF_DAY, 00);
        calToday.set(Calendar.MINUTE, 00);
        calToday.set(Calendar.SECOND, 00);
        long secondsToday = calToday.getTimeInMillis() / 1000;

        for (User u : contacts)
        {
            // The constant is added to the stored value, and the sum is then compared with epoch
            // seconds (secondsNow, secondsToday), so both sides must stay in seconds. A
            // millisecond value here would put every user outside today and this week.
            lastActivity = u.getActiveBefore() + 1433174893L;
            // Users whose raw value equals 999999999 are skipped. Because both counters start at
            // contacts.size(), skipped users count as online today and online this week.
            if (u.getActiveBefore() != 999999999)
            {
                // Integer division truncates whole days. A gap of 604800 s (7 × 86400) gives 7 and
                // is dropped from the week count. A gap of 6.9 days gives 6 and stays counted.
                int numDays = (int) ((secondsNow - lastActivity) / 86400);
                // Only activity at or after local midnight counts as today. Anything earlier, even
                // one second, is subtracted.
                if (lastActivity < secondsToday) onlineToday--;
                if (numDays > 6) onlineThisWeek--;
            }
        }

        tvStatsTotalContacts.setText(String.valueOf(contacts.size()));
        tvStatsDeletedContacts.setText(String.valueOf(deleted));
        tvStatsOnlineToday.setText(String.valueOf(onlineToday));
        tvStatsOnlineThisWeek.setText(String.valueOf(onlineThisWeek));
    }
    // endregion

    // =======================================================================================================================
    // region  █▀▀█ █▀▀▀ ▀▀█▀▀ ▀█▀ ▀█░█▀ ▀█▀ ▀▀█▀▀ █▀▀█ 　 █▀▀█ █▀▀ █▀▀ █░▐▌░ █░░ ▀▀█▀▀ 　 ▒█▀▀█ █▀▀ 　 █▀▀ █▀▀█ █▀▀█ █▀▀ █░░
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_CODES.PROFILE_VIEW:

                // result codes returned by the profile view screen
                if (resultCode == 989)
                {
                    sendFuzzyMatchMessage("BROKERAGE_REQUEST", getString(R.string.fuzzy_match_brokerage_request));
                }
                else if (resultCode == 988)
                {
                    ChatsFragment conversationsFragment = new ChatsFragment(selectedContact);
                    parentActivity.changePage(conversationsFragment, 1);
                }
                else if (resultCode == 990)
                {
                    // Every '%' in the template is replaced with the selected user's first name.
                    String userInfo = getString(R.string.fuzzy_match_user_info).replace("%", selectedContact.FirstName);
                    sendFuzzyMatchMessage("USER_INFO", userInfo);
                }
                break;
        }
    }

    private void sendFuzzyMatchMessage(String messageType, String messageText)
    {
        // get admin
        User admin = DB.getContactByPhoneNumber(parentActivity, "+6500000000");
        App app = (App) parentActivity.getApplication();

        // send admin a direct chat
        try {
            // A failed send is only logged. The chat page still opens below.
            app.getXmppService().sendFuzzyMatchMessage(messageText, admin.CombinedPhoneNumber, 1, messageType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // show admin chat fragment
        Fragment chatFragment = new ChatsFragment(admin);
        parentActivity.changePage(chatFragment, 1);
    }// endregion

    private interface REQUEST_CODES
    {
        /**
         * This must differ from REQUEST_READ_CONTACTS_CODE, which is also passed to
         * startActivityForResult.
         */
        int PROFILE_VIEW = 957;
    }

    // =====================================================
    // region  █▀▀█ █▀▀ █▀▀█ █▀▄▀█ ▀▀█▀▀ █▀▀ 
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(String permission)
    {
        // Before Android M, permissions are granted at install, so this always reports granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            return (parentActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionsSafely(String[] permissions, int requestCode)
    {
        // This does nothing below M. hasPermission already returns true there, so callers never
        // reach this on older versions.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == REQUEST_READ_CONTACTS_CODE)
        {
            int len = permissions.length;
            for (int i = 0; i < len; i++)
            {
                final String permission = permissions[i];
                // Handled per permission. When the request is interrupted the arrays can be empty,
                // and then nothing happens.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    boolean showRationale = shouldShowRequestPermissionRationale( permission );
                    // A denial with no rationale to show is treated as permanent, so the user is
                    // sent to the app settings screen instead of being asked again.
                    if (!showRationale)
                    {
                        // user also CHECKED "never ask again"
                        // you can either enable some fall back,
                        // disable features of your app
                        // or open another dialog explaining
                        // again the permission and directing to
                        // the app setting

                        new android.support.v7.app.AlertDialog.Builder(parentActivity, R.style.YearMonthPicker)
                        .setTitle(getString(R.string.enable_access_in_app_settings))
                        .setMessage(getString(R.string.contact_permission_app_setting_explain))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.not_now), (dialog, which) ->
                        {
                            dialog.dismiss();
                        })
                        .setPositiveButton(R.string.go_to_app_settings, (dialog, which) ->
                        {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", parentActivity.getPackageName(), null);
                            intent.setData(uri);
                            // onActivityResult has no case for this request code. Returning from
                            // settings does nothing by itself, and the permission is checked again
                            // on the next menu action.
                            startActivityForResult(intent, REQUEST_READ_CONTACTS_CODE);
                        }).show();
                    }
                    else if (Manifest.permission.READ_CONTACTS.equals(permission))
                    {
                        showRationale(permission, R.string.contacts_permission_denied_explain);
                    }
                }
                else
                {
                    // Continue with your actions...
                    new UserPreferences(getContext()).setContactsPermission(true);
                    // Refresh starts a sync and shows the dialog, which ContactsSyncedListener
                    // dismisses. Otherwise the system insert-contact screen opens, and onResume
                    // dismisses the dialog on return.
                    if (isRefreshContact)
                    {
                        pDialog.setTitle("Syncing in progress");
                        pDialog.show();
                        Intent ix = new Intent(getActivity(), ContactsSyncStarterReceiver.class);
                        ix.putExtra("HAS_CONTACTS_PERMISSION", true);
                        if (parentActivity != null) parentActivity.sendBroadcast(ix);
                    }
                    else
                    {
                        pDialog.setTitle("Opening contacts");
                        pDialog.show();
                        showContacts();
                    }
                }
            }
        }
    }

    private void showRationale( final String permission, int message )
    {
        new android.support.v7.app.AlertDialog.Builder(parentActivity, R.style.YearMonthPicker)
        .setTitle(getString(R.string.permission_denied))
        .setMessage(getString(message))
        .setCancelable(false)
        .setNegativeButton(getString(R.string.im_sure), (dialog, which) ->
        {
            dialog.dismiss();
            // Declining stores the refusal and still notifies the sync receiver, with
            // HAS_CONTACTS_PERMISSION set to false.
            new UserPreferences(getContext()).setContactsPermission(false);
            Intent i = new Intent(getActivity(), ContactsSyncStarterReceiver.class);
            i.putExtra("HAS_CONTACTS_PERMISSION", false);
            if (parentActivity != null)
            {
                parentActivity.sendBroadcast(i);
            }
        })
        .setPositiveButton(getString(R.string.retry), (dialog, which) ->
        {
            requestPermissionsSafely(new String[]{permission}, REQUEST_READ_CONTACTS_CODE);
            dialog.dismiss();
        })
        .create()
        .show();
    }

    // endregion
}
