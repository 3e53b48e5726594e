/*
 * Shows the stored contacts in a searchable list and returns the tapped contact to the caller as
 * this activity's result. onCreate loads the contacts from DB once and hands them to
 * ContactsAdapter. Each change to the search text runs the adapter's UserFilter. The filter
 * searches the full list held in filterList and publishes its matches into users, which getCount,
 * getItem and getView read. A tap puts the chosen User into the result Intent under "Contact" with
 * RESULT_OK, then finishes the activity.
 */
package com.weltevia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChooseContactActivity extends BaseActivity {
    /**
     * Request code that callers can pass when they start this screen for a result; nothing in this
     * class reads it.
     */
    public static final int REQUEST_CHOOSE_CONTACT = 1090;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Choose_Contact_Page");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.contact_pick_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.fragment_contacts);
        final ListView contactsListView =(ListView) findViewById(R.id.listViewContacts);
        final List<User> contactsList = DB.getContacts(getApplicationContext());
        final ContactsAdapter adapter = new ContactsAdapter(getApplicationContext(), contactsList);
        contactsListView.setAdapter(adapter);
        // position indexes the list currently shown, because getItem reads users, so the returned
        // contact matches the tapped row even after a search has narrowed the list.
        contactsListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent i = new Intent();
            i.putExtra("Contact", adapter.getItem(position));
            setResult(Activity.RESULT_OK, i);
            finish();
        });
        // Search Contacts
        SearchView svContacts =(SearchView) findViewById(R.id.svContacts);
        svContacts.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView's default, since
                // filtering already runs on every text change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // The Filter computes matches off the UI thread and delivers them through
                // publishResults; an empty query brings back the full list.
                adapter.getFilter().filter(s);
                return false;
            }
        });
        // Tapping anywhere on the collapsed widget expands it, not just tapping its icon.
        svContacts.setOnClickListener(view -> svContacts.onActionViewExpanded());
    }
    private class ContactsAdapter extends BaseAdapter implements Filterable {
        private Context context;
        /**
         * Rows currently displayed; each filter pass replaces this list.
         */
        private List<User> users;
        /**
         * Unfiltered source that every search runs against; it starts as the same list as users
         * and is never reassigned.
         */
        private List<User> filterList;
        private UserFilter filter;

        public ContactsAdapter(Context ctx, List<User> players) {
            this.context = ctx;
            this.users = players;
            this.filterList = players;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public User getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return users.get(position).Id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled: a new row is inflated only when none is offered, and its Holder
            // is stored in the tag so later binds skip the findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.contacts_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.ivContactInfo.setVisibility(View.GONE);

            String imageUrl = users.get(position).ImgUrl;
            // A missing, empty or literal "null" image path falls back to the empty avatar. Any
            // other path is appended to the base URL from DeveloperControl, so a base ending in
            // "/img/" plus "a.png" loads "/img/a.png".
            if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null")) {
                Picasso.with(getApplicationContext()).load(R.drawable.avatar_empty).error(R.drawable.avatar_empty).placeholder(R.drawable.avatar_empty).fit().centerCrop().into(holder.ivImage);
            } else {
                Picasso.with(getApplicationContext()).load(DeveloperControl.getImageUrl(getApplicationContext()) + imageUrl).error(R.drawable.avatar_empty).placeholder(R.drawable.avatar_empty).fit().centerCrop().into(holder.ivImage);
            }
            String nameText;
            // A contact with an empty first name is labelled by phone number. Otherwise the label
            // is the first name plus a space plus the last name when it is present, so "Ann" with
            // no last name shows as "Ann ".
            if (users.get(position).FirstName.length() == 0) {
                nameText = users.get(position).PhoneNumber;
            } else {
                nameText = users.get(position).FirstName + " ";
                String lastName = users.get(position).LastName;
                if (lastName != null && !lastName.equals("null") && lastName.length() != 0) {
                    nameText += lastName;
                }
            }
            holder.tvTitle.setText(nameText);
            holder.tvSubtitle.setText(users.get(position).PhoneNumber);
            // INVISIBLE, unlike GONE, keeps the space for these unused views so the row layout
            // does not shift.
            holder.tvStatus.setVisibility(View.INVISIBLE);
            holder.tvPhoneNumber.setVisibility(View.INVISIBLE);

            return convertView;
        }

        private class Holder {
            TextView tvTitle;
            TextView tvSubtitle;
            TextView tvStatus;
            ImageView ivImage, ivContactInfo;
            TextView tvPhoneNumber;

            public Holder(View view) {
                tvTitle = (TextView) view.findViewById(R.id.tvContactsUserName);
                tvSubtitle = (TextView) view.findViewById(R.id.tvUserphNumType);
                tvStatus = (TextView) view.findViewById(R.id.tvContactsUserStatus);
                ivImage = (ImageView) view.findViewById(R.id.imgContactsProfilePic);
                ivContactInfo = (ImageView) view.findViewById(R.id.ivContactInfo);
                tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
            }
        }

        @Override
        public Filter getFilter() {
            // The filter is created on first request and reused for every later query.
            if (this.filter == null) {
                this.filter = new UserFilter();
            }
            return this.filter;
        }

        private class UserFilter extends Filter {
            @SuppressLint("DefaultLocale")
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Matching is a case-insensitive substring test on the first name only: "an"
                // matches "Ann" and "Joanna" but never a last name or a phone number. A null or
                // empty query returns filterList itself.
                if (constraint != null && constraint.length() > 0) {
                    List<User> filters = new ArrayList<>();
                    for (User p : filterList) {
                        // Filter by First Name
                        if (p.FirstName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filters.add(p);
                        }
                    }
                    results.count = filters.size();
                    results.values = filters;
                } else {
                    results.count = filterList.size();
                    results.values = filterList;
                }
                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the displayed list changes; filterList stays whole, so the next query again
                // searches every contact.
                users = (ArrayList<User> ) results.values;
                notifyDataSetChanged();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The Up arrow closes without calling setResult, so the caller receives
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
