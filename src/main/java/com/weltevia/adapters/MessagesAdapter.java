package com.weltevia.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltevia.R;
import com.weltevia.holders.Pdf;
import com.weltevia.services.OembedService;
import com.weltevia.storage.controllers.OembedCache;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.oembed.Oembed;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.FileSizeUtil;
import com.weltevia.utilities.FileSystemManager;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.StringHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rows of a one-to-one chat (P2PMessagesActivity). Image, quote and PDF rows carry the message type
 * as their tag ("2", "3", "5"), which the activity reads on tap; text rows have no tag and show
 * their text in R.id.messageChat. Each getView inflates a fresh row.
 */
public class MessagesAdapter extends BaseAdapter {
    private final Context context;
    private final List<SSMessage> messages;

    public MessagesAdapter(Context context, List<SSMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public SSMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SSMessage item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        if (item.MessageType == SSMessage.TYPES.IMAGE) {
            convertView = inflater.inflate(item.Incoming ? R.layout.message_list_item_image_incoming
                    : R.layout.message_list_item_image_outgoing, parent, false);
            showImage(item.Body, (ImageView) convertView.findViewById(R.id.messageImage));
        } else if (item.MessageType == SSMessage.TYPES.QUOTE) {
            convertView = inflater.inflate(item.Incoming ? R.layout.message_list_item_quote_incoming
                    : R.layout.message_list_item_quote_outgoing, parent, false);
            showQuote(item, convertView);
        } else if (item.MessageType == SSMessage.TYPES.PDF) {
            convertView = inflater.inflate(item.Incoming ? R.layout.message_list_item_pdf_incoming
                    : R.layout.message_list_item_pdf_outgoing, parent, false);
            Pdf pdf = new Gson().fromJson(item.Body, Pdf.class);
            ((TextView) convertView.findViewById(R.id.tvFileName)).setText(pdf.getName());
            ((TextView) convertView.findViewById(R.id.tvFileSize)).setText(FileSizeUtil.formatSize(pdf.getBytes()));
        } else {
            // Text and every other type (poll result, gift) are drawn as text; labelled types get
            // the same wording as the conversation list.
            convertView = inflater.inflate(item.Incoming ? R.layout.list_item_incoming_company_text
                    : R.layout.list_item_outgoing_company_text, parent, false);
            String text = StringHelper.getLastMessage(context, item.MessageType, item.Incoming
                    ? StringHelper.TEMPLATE.RECEIVED : StringHelper.TEMPLATE.SENT, item.Body);
            ((TextView) convertView.findViewById(R.id.messageChat)).setText(text);
            if (item.MessageType == SSMessage.TYPES.TEXT) {
                showOembed(item.Body, convertView);
            }
        }
        if (item.MessageType == SSMessage.TYPES.IMAGE || item.MessageType == SSMessage.TYPES.QUOTE
                || item.MessageType == SSMessage.TYPES.PDF || item.MessageType == SSMessage.TYPES.POLL_RESULT) {
            convertView.setTag(String.valueOf(item.MessageType));
        }

        if (!item.Incoming) {
            showDeliveryStatus(item.MessageStatus, convertView);
        }

        View row = convertView.findViewById(R.id.row);
        if (row != null && item.isSelected) {
            row.setBackgroundColor(ContextCompat.getColor(context, R.color.list_row_selection_color));
        }

        ((TextView) convertView.findViewById(R.id.tvTimeStamp)).setText(DateUtils.getTime(item.TimeStamp));
        // The date header shows only above the first message of each day.
        if (position > 0 && DateUtils.isSameDay(item.TimeStamp, getItem(position - 1).TimeStamp)) {
            convertView.findViewById(R.id.dateWrapper).setVisibility(View.GONE);
        } else {
            ((TextView) convertView.findViewById(R.id.tvDate)).setText(DateUtils.getSectionDate(context, item.TimeStamp));
        }
        return convertView;
    }

    /**
     * The body is the server path of the image. The local copy (saved on send, or downloaded on
     * receipt as "image_" + file name) is shown when present, otherwise the remote file.
     */
    private void showImage(String url, ImageView ivImage) {
        String[] split = url.split("/");
        File local = new File(FileSystemManager.getImageDirectoryPath(context) + "image_" + split[split.length - 1]);
        Picasso picasso = Picasso.with(context);
        (local.exists() ? picasso.load(local) : picasso.load(DeveloperControl.getS3Url(context) + url))
                .placeholder(R.drawable.avatar_empty)
                .error(R.drawable.avatar_empty)
                .resize(300, 300)
                .centerCrop()
                .into(ivImage);
    }

    /**
     * The body is a JSON array of {"key","value"} rows: row 0 holds the name put in the heading,
     * row 3 the title and rows 4 and 5 the first two lines.
     */
    private void showQuote(SSMessage item, View v) {
        try {
            JSONArray array = new JSONArray(item.Body);
            int[][] ids = {{3, R.id.quote_title_key, R.id.quote_title_value},
                    {4, R.id.quote_row_1_key, R.id.quote_row_1_value},
                    {5, R.id.quote_row_2_key, R.id.quote_row_2_value}};
            for (int[] r : ids) {
                if (array.length() > r[0]) {
                    ((TextView) v.findViewById(r[1])).setText(array.getJSONObject(r[0]).getString("key"));
                    ((TextView) v.findViewById(r[2])).setText(array.getJSONObject(r[0]).getString("value"));
                }
            }
            String heading = context.getString(item.Incoming ? R.string.message_list_item_quote_received
                    : R.string.message_list_item_quote_sent);
            ((TextView) v.findViewById(R.id.form_heading)).setText(heading.replace("%", array.getJSONObject(0).getString("value")));
        } catch (JSONException e) {
            LogUtil.log("Ex : " + e.getMessage());
        }
    }

    /**
     * Shows the link preview card once OembedService has cached the first link of the text.
     */
    private void showOembed(String text, View v) {
        String link = OembedService.getLink(text);
        Oembed oembed = link == null ? null : OembedCache.get(context, link);
        if (oembed == null) {
            return;
        }
        v.findViewById(R.id.wrapperOembed).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.tvOembedTitle)).setText(oembed.getTitle());
        ((TextView) v.findViewById(R.id.tvOembedDescription)).setText(oembed.getDescription());
        ((TextView) v.findViewById(R.id.tvOembedUrl)).setText(oembed.getUrl());
        String imageUrl = oembed.getImageUrl();
        Picasso picasso = Picasso.with(context);
        (imageUrl != null && imageUrl.length() > 0 ? picasso.load(imageUrl) : picasso.load(R.drawable.oembed_placeholder))
                .placeholder(R.drawable.oembed_placeholder)
                .error(R.drawable.oembed_placeholder)
                .fit()
                .centerInside()
                .into((ImageView) v.findViewById(R.id.ivOembedImage));
    }

    /**
     * Status 2 sent, 3 delivered, 4 seen; anything else shows as pending.
     */
    private void showDeliveryStatus(int status, View v) {
        int imgResId = R.drawable.delivery_report_pending;
        int strResId = R.string.message_delivery_status_pending;
        if (status == SSMessage.STATUSES.SENT) {
            imgResId = R.drawable.delivery_report_sent;
            strResId = R.string.message_delivery_status_sent;
        } else if (status == SSMessage.STATUSES.DELIVERED) {
            imgResId = R.drawable.delivery_report_delivered;
            strResId = R.string.message_delivery_status_delivered;
        } else if (status == SSMessage.STATUSES.READ) {
            imgResId = R.drawable.delivery_report_seen;
            strResId = R.string.message_delivery_status_seen;
        }
        ((ImageView) v.findViewById(R.id.ivDeliveryStatus)).setImageResource(imgResId);
        ((TextView) v.findViewById(R.id.tvDeliveryStatus)).setText(strResId);
    }
}
