/*
 * Shows conversations as picker rows with a title, a description line and an avatar, and reuses
 * rows through a Holder in the view tag. For each row, getView asks DB for the data behind the
 * conversation's reference id. A group chat reads the group and its members' contacts; any other
 * category reads a single contact. The list given to the constructor is edited in place by
 * addItem, removeItem and clear.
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
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.Group;
import com.weltevia.storage.models.messages.GroupMember;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for displaying chat information
 * along with group or chat display image
 *
 */
public class ConversationsPickerAdapter extends BaseAdapter {
Context context;
List<Conversation> chats;
private final LayoutInflater layoutInflater;

public ConversationsPickerAdapter(Context context, List<Conversation> chats) {
    super();
    this.context = context;
    this.chats = chats;
    this.layoutInflater = (LayoutInflater) context.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}

@Override
public int getCount() {
    return chats.size();
}

@Override
public Conversation getItem(int i) {
    return chats.get(i);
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
        view = layoutInflater.inflate(R.layout.list_item_chat,
                viewGroup, false);

        holder = new Holder();
        holder.ivAvatar = (ImageView) view.findViewById(
                R.id.ivAvatar);
        holder.tvChatTitle = (TextView) view.findViewById(
                R.id.tvChatTitle);
        holder.tvChatDescription = (TextView) view.findViewById(
                R.id.tvChatDescription);
        view.setTag(holder);
    } else
        holder = (Holder) view.getTag();

    Conversation item = getItem(i);

    // These start as empty strings, so a group or contact missing from DB still gives a blank row
    // with the placeholder image.
    String title = "", description = "", image = "";
    int placeholder;

    // category 2: group chat
    if (item.getCategory() == Conversation.CATEGORIES.GROUP) {
        // Group rows fall back to the group placeholder, other rows to the single-user avatar.
        placeholder = R.drawable.placeholder_group;
        Group group = DB.getGroupById(context, item.getReferenceId());
        if (group != null) {
            title = group.name;
            // Member user ids are collected and resolved to contacts in one call; the description
            // then joins their first names.
            List<GroupMember> gms = DB.getGroupMembersByGroupId(context, item.getReferenceId());
            List<Integer> userids = new ArrayList<>();
            for (GroupMember gm : gms)
                userids.add(gm.userId);
            List<User> contacts = DB.getContactsByIds(context, userids);
            for (User c : contacts)
                description += c.FirstName + ", ";
            // Drops the final ", " separator: Ana and Ben give "Ana, Ben, " and then "Ana, Ben".
            // With no contacts the description stays empty.
            if (description.length() > 0)
                description = description.substring(0, description.length() - 2);

            image = group.imageUrl;
        }

        // The group icon is set on the title here and cleared in the else branch, since a reused
        // row may have shown the other kind before.
        holder.tvChatTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_chat_status_read, 0, 0, 0);
    } else {
        placeholder = R.drawable.avatar_empty;
        // For a non-group conversation, the reference id is looked up as a contact id.
        User contact = DB.getContactById(context, item.getReferenceId());
        if (contact != null) {
            title = contact.FirstName;
            description = contact.PhoneNumber;
            image = contact.ImgUrl;
        }

        holder.tvChatTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    holder.tvChatTitle.setText(title);
    // The title is also stored under the tvChatTitle tag key so a caller can read it from the row
    // view.
    view.setTag(R.id.tvChatTitle, title);
    holder.tvChatDescription.setText(description);

    // A non-empty image is a path joined to DeveloperControl.getImageUrl; an empty one loads the
    // category's placeholder through Picasso, replacing any earlier request on this reused
    // ImageView.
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

    return view;
}

/**
 * Edits the list in place without notifyDataSetChanged, so a visible list refreshes only once that
 * is called.
 */
public void addItem(Conversation chat) {
    chats.add(chat);
}

/**
 * returns true if the item was successfully removed,
 * false otherwise
 */
public boolean removeItem(Conversation chat) {
    // List.remove(Object) drops the first element equal to chat.
    return chats.remove(chat);
}

public void clear() {
    chats.clear();
}

/**
 * This class defines UI elements to be used for ListView display or any other suitable presentational view
 *
 */
class Holder {
    ImageView ivAvatar;
    TextView tvChatTitle;
    TextView tvChatDescription;

}

}
