package com.weltevia.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.holders.ConversationMetadata;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.utilities.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists conversations with an unread badge, a category icon, a pinned marker and a selection
 * highlight. Title, subtitle and image come from the conversation's metadata.
 */
public class ConversationsAdapter extends BaseAdapter {
private LayoutInflater inflater;
private List<Conversation> chats;
private Context context;

public ConversationsAdapter(Context context, LayoutInflater inflater, List<Conversation> chats) {
	this.context = context;
	this.inflater = inflater;
	this.chats = chats;
}

@Override
public int getCount() {
	return chats.size();
}

@Override
public Conversation getItem(int position) {
	return chats.get(position);
}

@Override
public long getItemId(int position) {
	return position;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	Conversation item = getItem(position);
	ConversationMetadata metadata = item.getMetadata();

	Holder holder;
	if (convertView == null) {
		convertView = inflater.inflate(R.layout.chat_list_item, parent, false);
		holder = new Holder(convertView);
		convertView.setTag(holder);
	} else {
		holder = (Holder) convertView.getTag();
	}

	String rowTitle, rowSubtitle, imageUrl;
	// category 2: group, 1: individual, 3: channel
	int type = 0, imgPlaceHolder = 0;
	// type holds the icon drawn left of the title. It stays 0 (no icon) for category 1 and for any
	// unknown category.
	if (item.getCategory() == Conversation.CATEGORIES.GROUP) {
		type = R.drawable.group_chat_status_read;
		if (item.Unread > 0)
			type = R.drawable.group_chat_status_unread;
		imgPlaceHolder = R.drawable.placeholder_group;
	} else if (item.getCategory() == Conversation.CATEGORIES.P2P) {
		imgPlaceHolder = R.drawable.avatar_empty;
		holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	} else if (item.getCategory() == Conversation.CATEGORIES.OA) {
		imgPlaceHolder = R.drawable.avatar_empty;
		type = R.drawable.channel_feed_status_read;
		if (item.Unread > 0)
			type = R.drawable.channel_feed_status_unread;
		holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(type, 0, 0, 0);
	}

	// The badge is capped. 7 shows "7", 150 shows "99+". Unread rows also get a bold last message
	// and a purple title.
	if (item.Unread > 0) {
		String unread = String.valueOf(item.Unread);
		if (item.Unread > 99)
			unread = "99+";
		holder.tvBadge.setVisibility(View.VISIBLE);
		holder.tvBadge.setText(unread);
		holder.tvLastMessage.setTypeface(null, Typeface.BOLD);
		holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_color_purple));
	} else {
		holder.tvBadge.setVisibility(View.GONE);
		holder.tvLastMessage.setTypeface(null, Typeface.NORMAL);
		holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.textColorSecondary));
	}

	rowTitle = metadata.getTitle();
	rowSubtitle = metadata.getSubtitle();
	imageUrl = metadata.getImage();

	holder.tvTitle.setText(rowTitle);
	// This runs after the category branch, so type alone decides the final icon. A value of 0
	// clears any icon left on a recycled row.
	holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(type, 0, 0, 0);
	// An empty or null subtitle hides the view instead of leaving stale text.
	if (rowSubtitle != null && rowSubtitle.length() > 0) {
		holder.tvSubtitle.setText(rowSubtitle);
		holder.tvSubtitle.setVisibility(View.VISIBLE);
	} else
		holder.tvSubtitle.setVisibility(View.GONE);
	holder.tvLastMessage.setText(item.LastMessage);
	holder.tvTimeStamp.setText(DateUtils.getDateString(context, item.TimeStamp));

	// An image URL that is null, empty or "null" shows the category placeholder directly.
	// Otherwise Picasso loads it and falls back to the same placeholder on error.
	if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null"))
		holder.ivDisplayImage.setImageResource(imgPlaceHolder);
	else
		Picasso.with(context)
				.load(imageUrl)
				.placeholder(imgPlaceHolder)
				.error(imgPlaceHolder)
				.fit()
				.centerCrop()
				.into(holder.ivDisplayImage);

	if (item.isPinned)
		holder.ivPinned.setVisibility(View.VISIBLE);
	else
		holder.ivPinned.setVisibility(View.GONE);

	// Both states set the background, so a recycled row never keeps another item's highlight.
	if (item.isSelected)
		holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.list_row_selection_color));
	else
		holder.root.setBackgroundColor(Color.TRANSPARENT);

	return convertView;
}

private class Holder {
	TextView tvTitle;
	TextView tvLastMessage;
	TextView tvTimeStamp;
	TextView tvSubtitle;
	TextView tvBadge;
	ImageView ivDisplayImage;
	ImageView ivPinned;
	View root;

	public Holder(View v) {
		tvTitle = (TextView) v.findViewById(R.id.tvQuoteUserName);
		tvLastMessage = (TextView) v.findViewById(R.id.tvUserLastMessage);
		tvTimeStamp = (TextView) v.findViewById(R.id.tvUserStatus);
		tvSubtitle = (TextView) v.findViewById(R.id.tvUserCompany);
		tvBadge = (TextView) v.findViewById(R.id.tvBadge);
		ivDisplayImage = (ImageView) v.findViewById(R.id.imgQuoteProfilePic);
		ivPinned = (ImageView) v.findViewById(R.id.ivPinned);
		root = v.findViewById(R.id.root);
	}
}
}
