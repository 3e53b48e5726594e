package com.weltevia.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.holders.HomeMenuItem;
import com.weltevia.storage.DB;

import java.util.ArrayList;

/**
 * Rows of HomeActivity's navigation drawer. The selected page shows its selected icon and colour,
 * and the Chats row carries a badge with the number of unread conversations.
 */
public class HomeMenuAdapter extends BaseAdapter {
    /**
     * Drawer position of the Chats page.
     */
    private static final int CHATS = 1;

    private final Context context;
    private final ArrayList<HomeMenuItem> items;
    private int selection = -1;

    public HomeMenuAdapter(Context context, ArrayList<HomeMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HomeMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_home_menu, parent, false);
        }
        HomeMenuItem item = getItem(position);
        boolean selected = position == selection;

        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);

        ivIcon.setImageResource(selected ? item.getSelectedIconRes() : item.getIconRes());
        tvTitle.setText(item.getTitle());
        tvTitle.setTextColor(ContextCompat.getColor(context, selected ? R.color.theme_primary : R.color.home_menu_text));

        // Counted on every draw, so a notifyDataSetChanged after a conversation update refreshes it.
        int unread = position == CHATS ? DB.getUnreadConversationCount(context) : 0;
        tvCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        tvCount.setText(String.valueOf(unread));
        return convertView;
    }
}
