/*
 * Lists every locally stored price quote and opens DataPriceUploadActivity for the one tapped,
 * passing it as an intent extra. The list is reloaded from the DB on each resume, so changes saved
 * in the upload screen show on return. PriceQuoteAdapter reads the same priceQuotes list that the
 * click handler indexes, and groups rows under date headers.
 */
package com.weltevia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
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
import com.weltevia.storage.DB;
import com.weltevia.storage.models.admin.PriceQuote;
import com.weltevia.utilities.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DataPricesActivity extends BaseActivity {

    private ActionBar actionBar;

    private ListView lvQuotes;
    private PriceQuoteAdapter adapter;

    /**
     * Shared by the adapter and the click handler; it is cleared and refilled in place, so both
     * always see the same list object.
     */
    private List<PriceQuote> priceQuotes = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_prices);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        lvQuotes = (ListView) findViewById(R.id.lvQuotes);
        adapter = new PriceQuoteAdapter(this);
        lvQuotes.setAdapter(adapter);
        lvQuotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent iOpenupload = new Intent(DataPricesActivity.this, DataPriceUploadActivity.class);
                iOpenupload.putExtra(DataPriceUploadActivity.KEYS.QUOTE, priceQuotes.get(i));
                startActivity(iOpenupload);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not only in onCreate, picks up quotes saved or changed while the upload
        // screen was on top.
        loadData();
    }

    private void loadData() {
        priceQuotes.clear();
        priceQuotes.addAll(DB.getAllPriceQuotes(this));
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over the enclosing activity's priceQuotes; it keeps no copy of its own.
     */
    class PriceQuoteAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;

        public PriceQuoteAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return priceQuotes.size();
        }

        @Override
        public PriceQuote getItem(int i) {
            return priceQuotes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; no steadier key is kept.
            return i;
        }

        /**
         * Reuses a recycled row's Holder through the view tag to avoid repeated lookups. A date
         * header appears on the first row and wherever the day differs from the row above, so
         * quotes listed in time order fall under one header per day.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_price_quote, viewGroup, false);
                holder = new Holder();
                holder.ivSendingStatus = (ImageView) view.findViewById(R.id.ivSendingStatus);
                holder.tvQuoteTitle = (TextView) view.findViewById(R.id.tvQuoteTitle);
                holder.tvSenderInfo = (TextView) view.findViewById(R.id.tvSenderInfo);
                holder.tvSectionTimeStamp = (TextView) view.findViewById(R.id.tvSectionTimeStamp);
                holder.wrapperQuoteItem = view.findViewById(R.id.wrapperQuoteItem);
                holder.cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            PriceQuote item = getItem(i);
            holder.tvQuoteTitle.setText(item.getTitle());
            // The same received-folder icon is loaded for every quote.
            Picasso.with(mContext).load(R.drawable.folder_quote_received).into(holder.ivSendingStatus);
            holder.tvSenderInfo.setText(item.getDetails());
            if (i > 0 && DateUtils.isSameDay(item.getTimestamp(), getItem(i - 1).getTimestamp())) {
                holder.tvSectionTimeStamp.setVisibility(View.GONE);
            } else {
                holder.tvSectionTimeStamp.setVisibility(View.VISIBLE);
                holder.tvSectionTimeStamp.setText(DateUtils.getSectionDateForQuotes(mContext, item.getTimestamp()));
            }
            return view;
        }


        class Holder {
            ImageView ivSendingStatus;
            TextView tvQuoteTitle;
            TextView tvSenderInfo;
            TextView tvSectionTimeStamp;
            View wrapperQuoteItem;
            CheckBox cbSelected;
        }
    }
}
