/*
 * Lists every stored conversation with a checkbox and lets the user pin or unpin one by tapping
 * its row. Each tap saves the full pinned-id list to PinPreferences at once. onCreate loads the
 * pinned ids and attaches the adapter. onResume reloads conversations from DB, marks the pinned
 * ones and collects user and group reference ids, which setUpHashMaps resolves into lookup maps.
 * getView then reads those maps to title each row: group rows from the group map, all others from
 * the user map.
 */
package com.weltevia.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.Group;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlaggedConversationsActivity extends BaseActivity {

    private ListView lvList;
    private PinPreferences pref;

    /**
     * Conversation ids that are currently pinned. They are loaded in onCreate, edited by the row
     * click listener and written back whole after every tap.
     */
    private List<Integer> pinned = new ArrayList<>();
    /**
     * Reference ids gathered in loadData and split by conversation category, so that setUpHashMaps
     * can fetch users and groups in one query each.
     */
    private List<Integer> groupIds = new ArrayList<>();
    private List<Integer> userIds = new ArrayList<>();
    /**
     * Lookup maps keyed by reference id and read by getView. A missing entry leaves a group row
     * with an empty title and a user row with an "Unknown user" title.
     */
    Map<Integer, User> userMap = new HashMap<>();
    Map<Integer, Group> groupMap = new HashMap<>();
    private List<Conversation> conversations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        setUpActionBar();


        pref = new PinPreferences(this);
        pinned = pref.getPinnedConversations();

        lvList = (ListView) findViewById(R.id.lvList);
        // The adapter is initialised at its declaration, so it already exists when onCreate
        // attaches it.
        lvList.setAdapter(adapter);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation item = (Conversation) adapter.getItem(position);
                item.isPinned = !item.isPinned;
                // Casting to Integer makes remove() drop the value rather than the element at that
                // index. Removing before the conditional add keeps the list free of duplicates.
                // With pinned [5, 9], tapping pinned conversation 9 gives [5]; tapping unpinned 7
                // gives [5, 7].
                pinned.remove((Integer) item.Id);
                if (item.isPinned) {
                    pinned.add(item.Id);
                }
                pref.setPinnedConversations(pinned);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means conversations stored while this screen was in the
        // background appear on return.
        loadData();
    }

    private void loadData() {
        conversations = DB.getConversations(this);
        for (Conversation c : conversations) {
            if (pinned.contains(c.Id)) {
                c.isPinned = true;
            }

            // category 2 is a group conversation
            if (c.getCategory() == Conversation.CATEGORIES.GROUP) {
                groupIds.add(c.getReferenceId());
            } else {
                userIds.add(c.getReferenceId());
            }
        }
        // The maps must be filled before the refresh, or getView would find no names or images for
        // the rows.
        setUpHashMaps();
        adapter.notifyDataSetChanged();
    }

    private void setUpHashMaps() {
        List<User> users = DB.getUsersByIds(this, userIds);
        for (User u : users) {
            userMap.put(u.Id, u);
        }

        List<Group> groups = DB.getGroupsByIds(this, groupIds);
        for (Group g : groups) {
            groupMap.put(g.id, g);
        }
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Conversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; stable ids are not used.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            Holder holder;
            // Recycled rows keep their Holder in the view tag, which avoids repeating the
            // findViewById lookups on every bind.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.list_item_checkable, parent, false);
                holder = new Holder(v);
                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }
            Conversation item = getItem(position);
            String title = "";
            String imageUrl = "";

            // Group rows get the group-status icon. Non-group rows clear it explicitly because a
            // recycled view may still carry the icon from an earlier group row.
            if (item.getCategory() == Conversation.CATEGORIES.GROUP) {
                Group g = groupMap.get(item.getReferenceId());
                if (g != null) {
                    title = g.name;
                    imageUrl = g.imageUrl;
                }
                int statusImage = R.drawable.group_chat_status_unread;
                holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(statusImage, 0, 0, 0);
            } else {
                User u = userMap.get(item.getReferenceId());
                if (u != null) {
                    title = u.FirstName + " " + u.LastName;
                    imageUrl = u.ImgUrl;
                } else {
                    // When no user is stored for the reference id, the title shows the raw id, for
                    // example "Unknown user : 42".
                    title = "Unknown user : " + item.getReferenceId();
                    imageUrl = null;
                }
                holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            holder.tvTitle.setText(title);
            holder.tvSubtitle.setText(item.LastMessage);
            holder.cbSelected.setChecked(item.isPinned);

            // The stored image value is appended to the base URL from DeveloperControl. A null or
            // empty value loads the placeholder through Picasso, which replaces any request still
            // pending on a recycled ImageView.
            if (imageUrl != null && imageUrl.length() > 0) {
                Picasso.with(FlaggedConversationsActivity.this)
                        .load(DeveloperControl.getImageUrl(FlaggedConversationsActivity.this) + imageUrl)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.avatar_empty)
                        .into(holder.ivThumbnail);
            } else {
                Picasso.with(FlaggedConversationsActivity.this)
                        .load(R.drawable.avatar_empty)
                        .fit()
                        .centerCrop()
                        .into(holder.ivThumbnail);
            }

            return v;
        }

        // Caches the four child views of a list_item_checkable row.
        class Holder {
            TextView tvTitle;
            TextView tvSubtitle;
            ImageView ivThumbnail;
            CheckBox cbSelected;

            public Holder(View v) {
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
                ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
                cbSelected = (CheckBox) v.findViewById(R.id.cbSelected);
            }
        }
    };
}
