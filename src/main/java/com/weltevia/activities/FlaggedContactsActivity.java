package com.weltevia.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.preferences.PinPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Admin screen listing the contacts with a checkbox each. Tapping a row toggles its pinned state
 * and writes the pinned id list back to PinPreferences; ContactsFragment shows pinned contacts
 * first. The contact twin of FlaggedConversationsActivity.
 */
public class FlaggedContactsActivity extends BaseActivity {

    private PinPreferences pref;
    private List<Integer> pinned = new ArrayList<>();
    private List<User> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pref = new PinPreferences(this);
        pinned = pref.getPinnedContacts();

        ListView lvList = (ListView) findViewById(R.id.lvList);
        lvList.setAdapter(adapter);
        lvList.setOnItemClickListener((parent, view, position, id) -> {
            User item = (User) adapter.getItem(position);
            item.isPinned = !item.isPinned;
            // Cast so remove takes the id value, not an index.
            pinned.remove((Integer) item.Id);
            if (item.isPinned) {
                pinned.add(item.Id);
            }
            pref.setPinnedContacts(pinned);
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same list the admin's contacts tab shows.
        contacts = DB.getRecentsContacts(this);
        for (User u : contacts) {
            u.isPinned = pinned.contains(u.Id);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public User getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.list_item_checkable, parent, false);
            }
            User item = getItem(position);
            ((TextView) v.findViewById(R.id.tvTitle)).setText(item.FirstName + " " + item.LastName);
            ((TextView) v.findViewById(R.id.tvSubtitle)).setText(item.PhoneNumber + "\n" + item.Company);
            ((CheckBox) v.findViewById(R.id.cbSelected)).setChecked(item.isPinned);
            ImageView ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
            // A relative image path goes after the DeveloperControl base url; without one, or on
            // error, the placeholder shows.
            if (item.ImgUrl != null && item.ImgUrl.length() > 0) {
                Picasso.with(FlaggedContactsActivity.this)
                        .load(DeveloperControl.getImageUrl(FlaggedContactsActivity.this) + item.ImgUrl)
                        .fit().centerCrop().error(R.drawable.avatar_empty).into(ivThumbnail);
            } else {
                Picasso.with(FlaggedContactsActivity.this)
                        .load(R.drawable.avatar_empty).fit().centerCrop().into(ivThumbnail);
            }
            return v;
        }
    };
}
