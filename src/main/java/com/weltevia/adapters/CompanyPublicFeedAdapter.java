/*
 * Builds list rows for a public company feed, where only incoming messages of types 1 (text), 2
 * (image), 3 (quote) and 5 (PDF) get a row. getItemViewType maps each such message to an index
 * into the layout array. getView uses that index to inflate a layout, or to reuse a recycled one
 * through a Holder stored as the view's tag, then fills it from the message body and sets the time
 * and the day header. Recycled rows keep their old contents, so each branch first resets what it
 * may not overwrite: the preview wrapper, the quote fields and the date header visibility.
 */
package com.weltevia.adapters;

import android.content.Context;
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
import com.weltevia.utilities.FileSizeUtil;
import com.weltevia.utilities.LogUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanyPublicFeedAdapter extends BaseAdapter {
    Context context;
    List<SSMessage> feeds;
    LayoutInflater inflater;
    Gson gson;

    /**
     * Array position equals the view type from getItemViewType, so this order must stay aligned
     * with that switch and with the Holder constructor's type checks.
     */
    int[] types = {
        R.layout.list_item_incoming_company_text,
        R.layout.list_item_incoming_company_image,
        R.layout.message_list_item_quote_incoming,
        R.layout.message_list_item_pdf_incoming
    };

    /**
     * Looks up the views of one row layout once and keeps them for reuse. Fields belonging to the
     * other row types stay null.
     */
    private class Holder {
        public Holder(View v, int type) {
            this.tvTimeStamp = v.findViewById(R.id.tvTimeStamp);

            this.dateWrapper = v.findViewById(R.id.dateWrapper);
            this.tvDate = v.findViewById(R.id.tvDate);

            // Text
            if (type == 0) {
                this.tvChat = v.findViewById(R.id.messageChat);

                this.wrapperOembed = v.findViewById(R.id.wrapperOembed);
                this.tvOembedTitle = v.findViewById(R.id.tvOembedTitle);
                this.tvOembedDescription = v.findViewById(R.id.tvOembedDescription);
                this.tvOembedUrl = v.findViewById(R.id.tvOembedUrl);
                this.ivOembedImage = v.findViewById(R.id.ivOembedImage);
            }

            //Image
            if (type == 1) {
                this.tvIChat = v.findViewById(R.id.messageText);
                this.ivIThumbnail = v.findViewById(R.id.messageImage);
            }

            // Quote
            if (type == 2) {
                this.tvQuoteRow2Key = v.findViewById(R.id.quote_row_2_key);
                this.tvQuoteRow2Val = v.findViewById(R.id.quote_row_2_value);
                this.tvQuoteRow1Key = v.findViewById(R.id.quote_row_1_key);
                this.tvQuoteRow1Val = v.findViewById(R.id.quote_row_1_value);
                this.tvQuoteTitleKey = v.findViewById(R.id.quote_title_key);
                this.tvQuoteTitleVal = v.findViewById(R.id.quote_title_value);
                this.tvQuoteHeading =v.findViewById(R.id.form_heading);
            }

            // PDF
            if (type == 3) {
                this.tvFileName = v.findViewById(R.id.tvFileName);
                this.tvFileSize = v.findViewById(R.id.tvFileSize);
            }
        }

        int type;

        TextView tvTimeStamp;

        View dateWrapper;
        TextView tvDate;

        // Text
        TextView tvChat;

        View wrapperOembed;
        TextView tvOembedTitle;
        TextView tvOembedDescription;
        TextView tvOembedUrl;
        ImageView ivOembedImage;

        // Image
        TextView tvIChat;
        ImageView ivIThumbnail;

        // Quote
        TextView tvQuoteRow2Key;
        TextView tvQuoteRow2Val;
        TextView tvQuoteRow1Key;
        TextView tvQuoteRow1Val;
        TextView tvQuoteTitleKey;
        TextView tvQuoteTitleVal;
        TextView tvQuoteHeading;

        // PDF
        TextView tvFileName;
        TextView tvFileSize;
    }

    public CompanyPublicFeedAdapter(Context context, List<SSMessage> feeds) {
        this.context = context;
        this.feeds = feeds;
        // The inflater is fetched once from the system service and used for every new row.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gson = new Gson();
    }

    @Override
    public int getCount() {
        return feeds.size();
    }

    @Override
    public SSMessage getItem(int position) {
        return feeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply list positions.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);

        // Outgoing messages and unmapped types get a negative type, and for these the passed view
        // is returned unchanged.
        if (type < 0) {
            return view;
        }


        Holder holder;
        // ListView only offers a recycled view of the same view type, so the tag's Holder has the
        // fields this type needs.
        if (view == null) {
            view = inflater.inflate(types[type], parent, false);
            holder = new Holder(view, type);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        SSMessage item = getItem(position);

        // Here the body is plain text, not CompanyMessageData JSON.
        if (item.MessageType == 1) {
            holder.tvChat.setText(item.Body);

            // OEmbed
            holder.wrapperOembed.setVisibility(View.GONE);
            // The preview is hidden first so a recycled row does not keep the previous message's
            // preview when this text has no cached one.
            String link = OembedService.getLink(item.Body);
            if (link != null) {
                Oembed oembed = OembedCache.get(context, link);
                if (oembed != null) {
                    holder.wrapperOembed.setVisibility(View.VISIBLE);

                    holder.tvOembedTitle.setText(oembed.getTitle());
                    holder.tvOembedDescription.setText(oembed.getDescription());
                    holder.tvOembedUrl.setText(oembed.getUrl());

                    String imageUrl = oembed.getImageUrl();
                    int placeholderImage = R.drawable.oembed_placeholder;

                    if (imageUrl != null && imageUrl.length() > 0) {
                        Picasso.with(context)
                            .load(imageUrl)
                            .placeholder(placeholderImage)
                            .error(placeholderImage)
                            .noFade()
                            .fit()
                            .centerInside()
                            .into(holder.ivOembedImage);
                    } else {
                        Picasso.with(context)
                            .load(placeholderImage)
                            .placeholder(placeholderImage)
                            .error(placeholderImage)
                            .noFade()
                            .fit()
                            .centerCrop()
                            .into(holder.ivOembedImage);
                    }
                }
            }
        } else if (item.MessageType == 2) {
            // The caption is hidden, and the body itself is the image URL, used without any base
            // prefix.
            holder.tvIChat.setVisibility(View.GONE);

            // Display incoming message image.

            String imageUrl = item.Body;

            if (imageUrl != null && imageUrl.length() != 0 && !imageUrl.equals("null")) {
                Picasso.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.avatar_empty)
                    .error(R.drawable.avatar_empty)
                    .noFade()
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.ivIThumbnail);
            } else {
                Picasso.with(context)
                    .load(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty)
                    .error(R.drawable.avatar_empty)
                    .noFade()
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.ivIThumbnail);
            }

        }

        // Quote
        else if (item.MessageType == 3) {
            // Clearing comes first because a recycled row that held a six-entry quote would
            // otherwise keep its row 2 text under a new four-entry quote.
            holder.tvQuoteRow2Key.setText("");
            holder.tvQuoteRow2Val.setText("");
            holder.tvQuoteRow1Key.setText("");
            holder.tvQuoteRow1Val.setText("");
            holder.tvQuoteTitleKey.setText("");
            holder.tvQuoteTitleVal.setText("");
            holder.tvQuoteHeading.setText("");

            try {
                JSONArray array = new JSONArray(item.Body);

                String quoteReceived = context.getResources().getString(R.string.message_list_item_quote_received);
                // The array layout matches the conversation view: index 3 is the title, indexes 4
                // and 5 are the rows, and index 0 is the name for the heading. A missing index 0
                // throws JSONException and leaves the heading empty.
                if (array.length() > 5) {
                    holder.tvQuoteRow2Key.setText(array.getJSONObject(5).getString("key"));
                    holder.tvQuoteRow2Val.setText(array.getJSONObject(5).getString("value"));
                }

                if (array.length() > 4) {
                    holder.tvQuoteRow1Key.setText(array.getJSONObject(4).getString("key"));
                    holder.tvQuoteRow1Val.setText(array.getJSONObject(4).getString("value"));
                }

                if (array.length() > 3) {
                    holder.tvQuoteTitleKey.setText(array.getJSONObject(3).getString("key"));
                    String text = array.getJSONObject(3).getString("value");
                    holder.tvQuoteTitleVal.setText(text);
                }

                String name = array.getJSONObject(0).getString("value");
                quoteReceived = quoteReceived.replace("%", name);

                holder.tvQuoteHeading.setText(quoteReceived);


            } catch (JSONException e) {
                e.printStackTrace();

                LogUtil.log("Ex : " + e.getMessage());
            }
        } else if (item.MessageType == 5) {
            Gson gson = new Gson();
            // PDF bodies decode into a Pdf, whose byte count is formatted for display.
            Pdf pdf = gson.fromJson(item.Body, Pdf.class);

            holder.tvFileName.setText(pdf.getName());
            holder.tvFileSize.setText(FileSizeUtil.formatSize(pdf.getBytes()));
        }

        holder.tvTimeStamp.setText(DateUtils.getTime(item.TimeStamp));

        // Both outcomes set visibility explicitly, since a recycled row may arrive with the header
        // hidden or shown.
        if (position > 0) {
            SSMessage previous = getItem(position - 1);

            boolean isSameDay = DateUtils.isSameDay(item.TimeStamp, previous.TimeStamp);

            if (!isSameDay) {
                holder.dateWrapper.setVisibility(View.VISIBLE);
                holder.tvDate.setText(DateUtils.getSectionDate(context, item.TimeStamp));
            } else {
                holder.dateWrapper.setVisibility(View.GONE);
            }
        } else {
            holder.dateWrapper.setVisibility(View.VISIBLE);
            holder.tvDate.setText(DateUtils.getSectionDate(context, item.TimeStamp));
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Only incoming messages map to a type. An incoming type-5 message yields 3, while an
        // outgoing type-1 message, or an incoming type-4 one, yields -1.
        SSMessage item = getItem(position);

        if (item.Incoming) {
            switch (item.MessageType) {
                case 1:
                    return 0;

                case 2:
                    return 1;

                case 3:
                    return 2;

                case 5:
                    return 3;
            }
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Four types, one per layout in the types array.
        return types.length;
    }
}
