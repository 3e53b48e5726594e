/*
 * Shows users as picker rows with name, phone, company and avatar, and reuses row views through a
 * Holder stored in each view's tag. The list passed in is the one the adapter reads and edits:
 * addItem, removeItem and clear change it in place, and getCount and getItem read it directly.
 */
package com.weltevia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * This class is used for displaying contact information
 *
 */
public class ContactsPickerAdapter extends BaseAdapter {
Context context;
/**
 * Held by reference, not copied, so the caller's list and this adapter's edits are the same data.
 */
List<User> contacts;
private final LayoutInflater layoutInflater;

public ContactsPickerAdapter(Context context, List<User> contacts) {
    super();
    this.context = context;
    this.contacts = contacts;
    this.layoutInflater = (LayoutInflater) context.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}

@Override
public int getCount() {
    return contacts.size();
}

@Override
public User getItem(int i) {
    return contacts.get(i);
}

@Override
public long getItemId(int i) {
    return i;
}

@Override
public View getView(final int i, View view, ViewGroup viewGroup) {
    Holder holder;
    // Only a fresh row is inflated and has its child views looked up; a reused row brings its
    // Holder back from the tag.
    if (view == null) {
        view = layoutInflater.inflate(R.layout.list_item_contact,
                viewGroup, false);

        holder = new Holder();
        holder.ivAvatar = (ImageView) view.findViewById(
                R.id.ivAvatar);
        holder.tvContactName = (TextView) view.findViewById(
                R.id.tvContactName);
        holder.tvContactPhone = (TextView) view.findViewById(
                R.id.tvContactPhone);
        holder.tvContactCompany = (TextView) view.findViewById(
                R.id.tvContactCompany);
        view.setTag(holder);
    } else
        holder = (Holder) view.getTag();

    User item = getItem(i);

    int placeholder = R.drawable.avatar_empty;
    String name = "";

    // Rows are filled only for a non-null item; name stays "" otherwise.
    if (item != null) {
        name = item.FirstName;
        holder.tvContactName.setText(item.FirstName);
        holder.tvContactPhone.setText(item.PhoneNumber);
        holder.tvContactCompany.setText(item.Company);
        String image = item.ImgUrl;
        // A non-empty ImgUrl is a path joined to DeveloperControl.getImageUrl. An empty one loads
        // the placeholder drawable through Picasso, which also replaces any earlier request for
        // this reused ImageView.
        if (image.length() > 0) {

            Picasso.with(context).load(DeveloperControl.getImageUrl(context) + image)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(holder.ivAvatar);

        } else {
            Picasso.with(context).load(placeholder)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .noFade()
                    .fit()
                    .centerCrop()
                    .into(holder.ivAvatar);
        }
    }

    // The first name is also stored under the tvChatTitle tag key so a caller can read it back
    // from the row view.
    view.setTag(R.id.tvChatTitle, name);
    return view;
}

/**
 * Edits the list in place without notifyDataSetChanged, so a visible list refreshes only once that
 * is called.
 */
public void addItem(User chat) {
    contacts.add(chat);
}

/**
 * returns true if the item was successfully removed,
 * false otherwise
 */
public boolean removeItem(User chat) {
    // List.remove(Object) drops the first element equal to chat.
    return contacts.remove(chat);
}

public void clear() {
    contacts.clear();
}

/**
 * This class defines UI elements to be used for ListView display or any other suitable presentational view
 *
 */
class Holder {
    ImageView ivAvatar;
    TextView tvContactName;
    TextView tvContactPhone;
    TextView tvContactCompany;

}

}
