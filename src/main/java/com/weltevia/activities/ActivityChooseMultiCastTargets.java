/*
 * Lets the user pick recent contacts as recipients for one message sent to many people, then hands
 * the choice to ActivityMultiCast. Two FragmentMultiCastTarget tabs, with TYPE 1 and TYPE 2, share
 * this activity's state: they read the contact lists through the getters and report each tick or
 * untick through toggleItemSelection, which keeps selectedContacts and the subtitle count current.
 * The done action turns the selection into phone-number ids and starts ActivityMultiCast with the
 * tab type and any quoted message passed in under Keys.MESSAGE.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.fragments.FragmentMultiCastTarget;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityChooseMultiCastTargets extends BaseActivity {
    List<User> listContacts = new ArrayList<>();
    private Adapter adapter;
    private ViewPager viewPager;
    private ActionBar actionBar;

    // +86 numbers that are listed with the non-Chinese contacts
    String[] exceptions = {"+8613800000001","+8613800000002","+8613800000003","+8613800000004","+8613800000005","+8613800000006","+8613800000007","+8613800000008"};

    /**
     * Tab type of the most recently selected contact, 1 or 2, sent on as
     * ActivityMultiCast.KEYS.TYPE; it stays 2 until something is selected.
     */
    private int selectionType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_view_pager);
        setUpActionBar();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Optional text to quote; when present it travels on to ActivityMultiCast, which sends it
        // without asking for input.
        message = getIntent().getStringExtra(Keys.MESSAGE);
        // The contact lists are filled only after setupViewPager has already created the tabs.
        listContacts = DB.getRecentsContacts(this);

        // The activity closes when there are no recent contacts, since there is nothing to choose
        // from.
        if (listContacts.size() == 0) {
            Toast.makeText(this, "No contacts found", Toast.LENGTH_SHORT).show();
            finish();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_multicast_targets, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The TYPE argument tells each fragment which tab it is; the same number is later reported
     * back to toggleItemSelection.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new Adapter(getSupportFragmentManager());
        FragmentMultiCastTarget f1 = new FragmentMultiCastTarget();
        Bundle b = new Bundle();
        b.putInt("TYPE",1);
        f1.setArguments(b);
        adapter.addFragment(f1, "Chinese");
        FragmentMultiCastTarget f2 = new FragmentMultiCastTarget();
        Bundle b2 = new Bundle();
        b2.putInt("TYPE",2);
        f2.setArguments(b2);
        adapter.addFragment(f2, "Others");
        viewPager.setAdapter(adapter);
    }


    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle("0 users selected");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
        }
    }

    /**
     * Called after every toggle so the count stays in step with selectedContacts.
     */
    private void updateActionBar() {
        actionBar.setSubtitle(selectedContacts.size() + " users selected");
    }


    private void sendMultiCastMessage() {
        if (selectedContacts.size() == 0) {
            Toast.makeText(ActivityChooseMultiCastTargets.this, "No users selected!", Toast.LENGTH_SHORT).show();
        } else {

            // Recipients are identified by CombinedPhoneNumber, not by the User objects
            // themselves.
            ArrayList<String> userIds = new ArrayList<>();
            for (User u : selectedContacts)
                userIds.add(u.CombinedPhoneNumber);

            Intent i = new Intent(this, ActivityMultiCast.class);
            i.putStringArrayListExtra(ActivityMultiCast.KEYS.USER_IDS, userIds);
            i.putExtra(ActivityMultiCast.KEYS.TYPE,selectionType);
            if(message!=null)
                i.putExtra(ActivityMultiCast.KEYS.QUOTE,message);
            startActivity(i);
            // This screen closes once ActivityMultiCast has been started.
            finish();
        }
    }


    /**
     * Fragments and titles are parallel lists, so index i of one matches index i of the other;
     * addFragment must be called before the adapter is set on the pager.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_done:
                sendMultiCastMessage();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    String message;

    public interface Keys {
        public static final String MESSAGE = "MESSAGE";
    }

    List<User> selectedContacts = new ArrayList<>();

    /**
     * Keeps a contact only if the number starts with "+86" and is not in exceptions.
     */
    public List<User> getChineseContacts(){
        List<User> users = new ArrayList<>();
        List<String> exceptionsList = Arrays.asList(exceptions);
        for (User u:listContacts
                ) {
            if(!exceptionsList.contains(u.PhoneNumber) && u.PhoneNumber.startsWith("+86"))
                users.add(u);
        }
        return users;
    }

    /**
     * Uses the exact opposite of the test in getChineseContacts, so each contact lands in exactly
     * one of the two tabs; an exceptions entry goes here even though it starts with "+86".
     */
    public List<User> getNonChineseContacts(){
        List<User> users = new ArrayList<>();
        List<String> exceptionsList = Arrays.asList(exceptions);
        for (User u:listContacts
                ) {
            if(exceptionsList.contains(u.PhoneNumber))
                users.add(u);
            else if(!u.PhoneNumber.startsWith("+86"))
                users.add(u);
        }
        return users;
    }

    public List<User> getContacts() {
        return listContacts;
    }


    /**
     * Removing the item first and re-adding it only when isSelected is set keeps the list free of
     * duplicates, as List.remove matches by equals. Unticking only removes the item and leaves
     * selectionType as it was.
     */
    public void toggleItemSelection(User item, int type) {
        selectedContacts.remove(item);
        if (item.isSelected) {
            selectedContacts.add(item);
            selectionType = type;

        }
        updateActionBar();
    }
}
