/*
 * Shows one group of contacts from the host ActivityChooseMultiCastTargets as a checkbox list for
 * picking several recipients at once. The group comes from the TYPE argument. Each tap, and the
 * select-all menu action, sets isSelected on the User objects and reports each user to the host
 * along with the group type. The adapter reads listContacts directly, so onCreate must fill it
 * before the view is built.
 */
package com.weltevia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.weltevia.activities.ActivityChooseMultiCastTargets;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders Contacts and lets user select them
 */

public class FragmentMultiCastTarget extends BaseFragment {
    private ListView lvContacts;
    private ActivityChooseMultiCastTargets parentActivity;
    /**
     * Set once in onCreate to the list the host returns; the adapter and the click handler index
     * this same list.
     */
    private List<User> listContacts;
    /**
     * Group type; it stays 0 when no arguments are given, which selects the full contact list.
     */
    private int type;
    private Bundle arguments;

    /**
     * Adapter over listContacts that reuses row views through a Holder tag; getItemId is just the
     * position.
     */
    BaseAdapter contactsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return listContacts.size();
        }

        @Override
        public User getItem(int i) {
            return listContacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            Holder holder;
            // A new row inflates the layout and caches its child views in a Holder set as the tag;
            // a recycled row reuses that Holder, so every field is reset below for the current
            // item.
            if (view == null) {
                view = View.inflate(parentActivity,
                        R.layout.list_item_contacts_multi_select, null);
                holder = new Holder();
                holder.tvName = (TextView) view.findViewById(R.id.tvName);
                holder.tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
                holder.ivContactImage = (ImageView) view.findViewById(R.id.ivContactImage);
                holder.cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);
                view.setTag(holder);

            } else {
                holder = (Holder) view.getTag();
            }

            User item = getItem(i);

            holder.tvName.setText(item.FirstName);
            holder.tvPhoneNumber.setText(item.PhoneNumber);

            String imageUrl = item.ImgUrl;

            // A null, empty or literal "null" path shows the default avatar; otherwise the path is
            // appended to the configured image base URL, with the avatar as placeholder and on
            // error.
            if (imageUrl == null
                    || imageUrl.length() == 0
                    || imageUrl.equals("null")) {

                Picasso.with(parentActivity)
                        .load(R.drawable.avatar_empty)
                        .error(R.drawable.avatar_empty)
                        .placeholder(R.drawable.avatar_empty)
                        .fit()
                        .centerCrop()
                        .noFade()
                        .into(holder.ivContactImage);

            } else {
                Picasso.with(parentActivity)
                        .load(DeveloperControl.getImageUrl(parentActivity) + imageUrl)
                        .placeholder(R.drawable.avatar_empty)
                        .error(R.drawable.avatar_empty)
                        .fit()
                        .centerCrop()
                        .into(holder.ivContactImage);
            }

            // The checkbox follows isSelected and is reset on every bind, so recycled rows don't
            // keep an old state.
            holder.cbSelected.setChecked(item.isSelected);

            return view;
        }

        class Holder {
            TextView tvName;
            TextView tvPhoneNumber;
            ImageView ivContactImage;
            CheckBox cbSelected;


        }


    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        parentActivity = (ActivityChooseMultiCastTargets) getActivity();
        arguments = getArguments();

        if (arguments != null) {
            // Default 1 applies when arguments exist but lack TYPE.
            type = arguments.getInt(KEYS.TYPE, 1);
        }
        // Example: TYPE 1 gives the Chinese list and 2 the non-Chinese list, while 3 and the unset
        // 0 both fall through to all contacts.
        if (type == TYPES.TYPE_CHINESE) {
            listContacts = parentActivity.getChineseContacts();
        } else if (type == TYPES.TYPE_NON_CHINESE) {

            listContacts = parentActivity.getNonChineseContacts();
        } else {
            listContacts = parentActivity.getContacts();
        }


    }

    private List<User> getSecondHalf(List<User> temp) {
        if (temp.size() > 1) {
            int half = temp.size() / 2;
            List<User> list = new ArrayList<>();
            for (int i = half; i < temp.size(); i++) {
                list.add(temp.get(i));
            }
            return list;

        } else {
            return temp;
        }
    }

    private List<User> getFirstHalf(List<User> temp) {
        if (temp.size() > 1) {
            int half = temp.size() / 2;

            List<User> list = new ArrayList<>();
            for (int i = 0; i <= half; i++) {
                list.add(temp.get(i));
            }
            return list;


        } else {
            return temp;

        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        lvContacts = (ListView) view.findViewById(R.id.lvChats);
        ViewCompat.setNestedScrollingEnabled(lvContacts, true);



        lvContacts.setAdapter(contactsAdapter);

        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Flips the flag on the user, redraws the list, then reports the user to the host
                // along with the group type.
                User item = listContacts.get(i);
                item.isSelected = !item.isSelected;
                contactsAdapter.notifyDataSetChanged();
                parentActivity.toggleItemSelection(item, type);

            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.multicast_target, menu);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        switch (id) {
            case R.id.action_select_all: {
                toggleSelection();
                break;
            }

        }
        // The base result is returned even after select-all was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: with three contacts and one unchecked, selectAll runs; once all three are checked,
     * the next tap runs deselectAll. An empty list counts as fully selected, so deselectAll loops
     * over nothing.
     */
    private void toggleSelection() {
        boolean fullSelected = isListFullySelected();
        if (fullSelected) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    private boolean isListFullySelected() {
        boolean result = true;
        for (User u : listContacts) {
            if (!u.isSelected) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Reports every user to the host, including ones whose flag did not change; the list is
     * redrawn once after the loop.
     */
    private void deselectAll() {
        for (User u : listContacts) {
            u.isSelected = false;
            parentActivity.toggleItemSelection(u, type);
        }
        contactsAdapter.notifyDataSetChanged();
    }

    private void selectAll() {
        for (User u : listContacts) {
            u.isSelected = true;
            parentActivity.toggleItemSelection(u, type);
        }
        contactsAdapter.notifyDataSetChanged();
    }


    /**
     * Argument key read in onCreate.
     */
    public interface KEYS {
        String TYPE = "TYPE";

    }

    /**
     * Values for the TYPE argument; ALL takes the same default branch as any other unknown value.
     */
    public interface TYPES {
        int TYPE_CHINESE = 1;
        int TYPE_NON_CHINESE = 2;
        int ALL = 3;
    }
}
