/*
 * Builds one list row per company-conversation message, choosing a layout from the message type (2
 * image, 3 quote, 5 PDF, any other value text) and from whether the message is incoming. getView
 * parses the body with Gson or org.json, fills the chosen layout, then adds the parts shared by
 * all rows: delivery status on outgoing rows, a selection highlight, the time, and a day header
 * that is hidden when the previous item falls on the same day. The type branches inflate a new
 * layout instead of filling the convertView passed in, so no state carries over from an earlier
 * row.
 */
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
import com.weltevia.utilities.FileSizeUtil;
import com.weltevia.utilities.LogUtil;
import com.weltevia.xmpp.models.CompanyMessageData;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CompanyFeedAdapter extends BaseAdapter {
    Context context;
    /**
     * Held by reference, not copied, so getCount and getItem always read the caller's current
     * list.
     */
    List<SSMessage> feeds;
    Gson gson;

    public CompanyFeedAdapter(Context context, List<SSMessage> feeds) {
        this.context = context;
        this.feeds = feeds;
        // One Gson instance is shared by all rows for decoding message bodies.
        this.gson = new Gson();
    }

    @Override
    public int getCount() {
        return this.feeds.size();
    }

    @Override
    public SSMessage getItem(int position) {
        return this.feeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Narrowing to int keeps only the low 32 bits of the id, so an Id of 4294967301 yields 5.
        return (long) ((int) getItem(position).Id.longValue());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SSMessage item = getItem(position);
        LogUtil.log("SSMSG " + item);

        // Image
        if (item.MessageType == 2) {
            // Image bodies are CompanyMessageData JSON carrying both the caption text and the
            // image URL.
            CompanyMessageData data = this.gson.fromJson(item.Body, CompanyMessageData.class);
            if (item.Incoming) {
                convertView = LayoutInflater.from(this.context)
                        .inflate(R.layout.list_item_incoming_company_image, parent, false);
                // Only the incoming image layout has a caption view, so the outgoing branch sets
                // no text.
                TextView tvText = (TextView) convertView.findViewById(R.id.messageText);
                tvText.setText(data.getText());
            } else {
                convertView = LayoutInflater.from(this.context)
                        .inflate(R.layout.message_list_item_image_outgoing, parent, false);
            }

            ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.messageImage);
            String imageUrl = data.getImageUrl();

            // A null URL, an empty URL and the literal text "null" all fall through to the
            // placeholder branch.
            if (imageUrl != null && imageUrl.length() != 0 && !imageUrl.equals("null")) {
                // Relative paths are resolved against the media storage base URL.
                if (!imageUrl.startsWith("https://media.example/uploads/")) {
                    // For example, a body URL of photo.jpg gets the upload base put in front of
                    // it, while a URL that already starts with that base is left as it is.
                    imageUrl = "https://media.example/uploads/" + imageUrl;
                }
                // The thumbnail is resized to 150 by 150 and center-cropped, with avatar_empty
                // shown while loading and on failure.
                Picasso.with(this.context)
                    .load(imageUrl)
                    .placeholder(R.drawable.avatar_empty)
                    .error(R.drawable.avatar_empty)
                    .noFade()
                    .resize(150, 150)
                    .centerCrop()
                    .into(ivThumbnail);
            } else {
                // The placeholder goes through Picasso with the same sizing, so the thumbnail
                // looks the same as a loaded image.
                Picasso.with(this.context)
                    .load(R.drawable.avatar_empty)
                    .placeholder(R.drawable.avatar_empty)
                    .error(R.drawable.avatar_empty)
                    .noFade()
                    .resize(150, 150)
                    .centerCrop()
                    .into(ivThumbnail);
            }
        }

        // Quote
        else if (item.MessageType == 3) {
            try {
                JSONArray array;
                String heading;
                // Incoming quote bodies are the JSON array itself, while outgoing ones wrap the
                // array as the text of a CompanyMessageData, which is why there are two parse
                // paths.
                if (item.Incoming) {
                    array = new JSONArray(item.Body);
                    heading = this.context.getResources().getString(R.string.message_list_item_quote_received);
                    // Parsing comes before inflation in both branches, so a body that fails to
                    // parse leaves convertView as it was passed in.
                    convertView = LayoutInflater.from(this.context)
                            .inflate(R.layout.message_list_item_quote_incoming, parent, false);
                } else {
                    CompanyMessageData data = this.gson.fromJson(item.Body, CompanyMessageData.class);
                    array = new JSONArray(data.getText());
                    heading = this.context.getResources().getString(R.string.message_list_item_quote_sent);
                    convertView = LayoutInflater.from(this.context)
                            .inflate(R.layout.message_list_item_quote_outgoing, parent, false);
                }

                // Each array entry is an object with "key" and "value". Index 5 fills row 2, index
                // 4 fills row 1 and index 3 fills the title, and indexes 1 and 2 are never read. A
                // four-entry array fills only the title.
                if (array.length() > 5) {
                    TextView tvKey = (TextView) convertView.findViewById(R.id.quote_row_2_key);
                    tvKey.setText(array.getJSONObject(5).getString("key"));
                    TextView tvValue = (TextView) convertView.findViewById(R.id.quote_row_2_value);
                    tvValue.setText(array.getJSONObject(5).getString("value"));
                }

                if (array.length() > 4) {
                    TextView tvKey = (TextView) convertView.findViewById(R.id.quote_row_1_key);
                    tvKey.setText(array.getJSONObject(4).getString("key"));
                    TextView tvValue = (TextView) convertView.findViewById(R.id.quote_row_1_value);
                    tvValue.setText(array.getJSONObject(4).getString("value"));
                }

                if (array.length() > 3) {
                    TextView tvKey = (TextView) convertView.findViewById(R.id.quote_title_key);
                    tvKey.setText(array.getJSONObject(3).getString("key"));
                    TextView tvValue = (TextView) convertView.findViewById(R.id.quote_title_value);
                    String text = array.getJSONObject(3).getString("value");
                    tvValue.setText(text);
                }

                // Index 0 is read with no length check, so an empty array throws a JSONException,
                // the catch below handles it, and the heading is never set.
                String name = array.getJSONObject(0).getString("value");
                // String.replace substitutes every "%" in the resource text with this name.
                heading = heading.replace("%", name);

                TextView tvHeading = (TextView) convertView.findViewById(R.id.form_heading);
                tvHeading.setText(heading);
            } catch (JSONException e) {
                // The failure is only logged; the rest of getView still runs with whatever
                // convertView holds at this point.
                e.printStackTrace();

                LogUtil.log("Ex : " + e.getMessage());
            }
        }

        // PDF
        else if (item.MessageType == 5) {
            if (item.Incoming) {
                convertView = LayoutInflater.from(this.context)
                        .inflate(R.layout.message_list_item_pdf_incoming, parent, false);
            } else {
                convertView = LayoutInflater.from(this.context)
                        .inflate(R.layout.message_list_item_pdf_outgoing, parent, false);
            }

            TextView tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);
            TextView tvFileSize = (TextView) convertView.findViewById(R.id.tvFileSize);

            // PDF bodies decode into a Pdf, whose byte count FileSizeUtil turns into readable
            // text.
            Pdf pdf = new Gson().fromJson(item.Body, Pdf.class);
            tvFileName.setText(pdf.getName());
            tvFileSize.setText(FileSizeUtil.formatSize(pdf.getBytes()));
        }

        // Text
        else {
            // Text bodies are CompanyMessageData JSON, and only its text is displayed.
            CompanyMessageData data = this.gson.fromJson(item.Body, CompanyMessageData.class);
            if (item.Incoming) {
                convertView = LayoutInflater.from(this.context)
                        .inflate(R.layout.list_item_incoming_company_text, parent, false);
            } else {
                convertView = LayoutInflater.from(this.context)
                        .inflate(R.layout.list_item_outgoing_company_text, parent, false);
            }

            TextView tvChat = (TextView) convertView.findViewById(R.id.messageChat);
            tvChat.setText(data.getText());

            // OEmbed
            String link = OembedService.getLink(data.getText());
            // A link preview appears only when OembedService finds a link in the text and
            // OembedCache returns a stored result for that link.
            if (link != null) {
                Oembed oembed = OembedCache.get(this.context, link);
                if (oembed != null) {
                    View wrapperOembed = convertView.findViewById(R.id.wrapperOembed);
                    TextView tvOembedTitle = (TextView) convertView.findViewById(R.id.tvOembedTitle);
                    TextView tvOembedDescription = (TextView) convertView.findViewById(R.id.tvOembedDescription);
                    TextView tvOembedUrl = (TextView) convertView.findViewById(R.id.tvOembedUrl);
                    ImageView ivOembedImage = (ImageView) convertView.findViewById(R.id.ivOembedImage);

                    wrapperOembed.setVisibility(View.VISIBLE);

                    tvOembedTitle.setText(oembed.getTitle());
                    tvOembedDescription.setText(oembed.getDescription());
                    tvOembedUrl.setText(oembed.getUrl());

                    String imageUrl = oembed.getImageUrl();
                    int placeholderImage = R.drawable.oembed_placeholder;

                    // A real image is fitted with centerInside, while the placeholder alone is
                    // fitted with centerCrop.
                    if (imageUrl != null && imageUrl.length() > 0) {
                        Picasso.with(this.context)
                            .load(imageUrl)
                            .placeholder(placeholderImage)
                            .error(placeholderImage)
                            .noFade()
                            .fit()
                            .centerInside()
                            .into(ivOembedImage);
                    } else {
                        Picasso.with(this.context)
                            .load(placeholderImage)
                            .placeholder(placeholderImage)
                            .error(placeholderImage)
                            .noFade()
                            .fit()
                            .centerCrop()
                            .into(ivOembedImage);
                    }
                }
            }
        }

        // Delivery status
        if (!item.Incoming) {
            // Pending is the default, and statuses 2, 3 and 4 map to sent, delivered and seen. Any
            // other value, such as 0 or 1, keeps the pending icon and text.
            int imgResId = R.drawable.delivery_report_pending;
            int strResId = R.string.message_delivery_status_pending;

            ImageView ivDeliveryStatus = (ImageView) convertView.findViewById(R.id.ivDeliveryStatus);
            TextView tvDeliveryStatus = (TextView) convertView.findViewById(R.id.tvDeliveryStatus);

            if (item.MessageStatus == 2) {
                imgResId = R.drawable.delivery_report_sent;
                strResId = R.string.message_delivery_status_sent;
            } else if (item.MessageStatus == 3) {
                imgResId = R.drawable.delivery_report_delivered;
                strResId = R.string.message_delivery_status_delivered;
            } else if (item.MessageStatus == 4) {
                imgResId = R.drawable.delivery_report_seen;
                strResId = R.string.message_delivery_status_seen;
            }

            Picasso.with(this.context).load(imgResId).into(ivDeliveryStatus);
            tvDeliveryStatus.setText(strResId);
        }

        View row = convertView.findViewById(R.id.row);
        // Layouts without a row view get no highlight, and only selected items are colored.
        if (row != null && item.isSelected) {
            row.setBackgroundColor(ContextCompat.getColor(this.context, R.color.list_row_selection_color));
        }

        TextView tvTimeStamp = (TextView) convertView.findViewById(R.id.tvTimeStamp);
        tvTimeStamp.setText(DateUtils.getTime(item.TimeStamp));

        // Position 0 always shows its date. Each later row compares its time with the previous
        // item's, so rows 4 and 5 sent on the same day leave row 5 with its date header hidden.
        if (position > 0 && DateUtils.isSameDay(item.TimeStamp, getItem(position - 1).TimeStamp)) {
            View dateWrapper = convertView.findViewById(R.id.dateWrapper);
            dateWrapper.setVisibility(View.GONE);
        } else {
            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            tvDate.setText(DateUtils.getSectionDate(this.context, item.TimeStamp));
        }

        return convertView;
    }
}
