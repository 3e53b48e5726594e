/*
 * Shows recent sell-side activity for a search key, one row per month with enquiry count and
 * quantity, and offers an enquire button that opens the buyer-specification screen. onCreate reads
 * the key, builds the API client and an adapter over the shared activities list, wires the button
 * and search field, then loads the data. When the child screen answers REQUEST_QUOTE with
 * RESULT_OK, this screen returns RESULT_OK and closes. Unlike the buy screen, it shows no progress
 * dialog and sets no result when the up button is used.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.Quote;
import com.weltevia.holders.Row;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.RecentActivity;
import com.weltevia.network.response_models.RecentActivityResponse;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarketSellActivity extends BaseActivity {

    ActionBar actionBar;
    ActivitiesAdapter adapter;
    Button btnEnquire;
    Context context;
    EditText etSearch;
    ListView lvActivities;
    ProductsApi productsApi;
    String searchKey;
    /**
     * The adapter holds this exact instance, so it is refilled in place rather than reassigned.
     */
    List<RecentActivity> activities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key is the literal "SEARCH_KEY", the same string as
        // MarketBuyActivity.KEYS.SEARCH_KEY.
        searchKey = getIntent().getStringExtra("SEARCH_KEY");
        //LOGGING
        logPage("landing-page/" + searchKey);

        setContentView(R.layout.activity_market_sell);
        context = this;
        actionBar = getSupportActionBar();
        setUpActionBar();

        productsApi = new RequestHelper(context).getBuilder().create(ProductsApi.class);
        lvActivities = (ListView) findViewById(R.id.lvActivities);
        adapter = new ActivitiesAdapter(context, activities);
        lvActivities.setAdapter(adapter);

        btnEnquire = (Button) findViewById(R.id.btnEnquire);
        btnEnquire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSpecification();
            }
        });

        etSearch = (EditText) findViewById(R.id.etSearch);
        // Prefills the search field with the key that produced this screen.
        etSearch.setText(searchKey);

        loadRecentActivities();
    }

    /**
     * Passes only the search key on; the REQUEST_QUOTE code routes the answer through
     * onActivityResult.
     */
    private void submitSpecification() {
        Intent i = new Intent(this, BuyerSpecificationActivity.class);
        i.putExtra("SEARCHED_KEY", searchKey);
        startActivityForResult(i, KEYS.REQUEST_QUOTE);
    }

    /**
     * Builds a sell-side quote in which only the product row has a value (the search key), and
     * starts GenerateMarketQuote with REQUEST_TYPE 2 under the same request code.
     */
    private void generateQuote() {
        Quote quote = new Quote();
        quote.addRow(new Row(getString(R.string.quote_template_item_title),
                getString(R.string.market_sell_spec_button_text)));
        quote.addRow(new Row(getString(R.string.quote_template_item_product), searchKey));
        quote.addRow(new Row(getString(R.string.quote_template_item_quantity), ""));
        quote.addRow(new Row(getString(R.string.quote_template_item_price), ""));
        quote.addRow(new Row(getString(R.string.data_settings_label_trade_terms), ""));
        quote.addRow(new Row(getString(R.string.quote_template_item_packaging), ""));
        quote.addRow(new Row(getString(R.string.quote_template_item_origins), ""));
        Intent i = new Intent(this, GenerateMarketQuote.class);
        i.putExtra("QUOTE", quote.getQuote());
        i.putExtra("TITLE", getString(R.string.market_sell_spec_button_text));
        i.putExtra("REQUEST_TYPE", 2);
        startActivityForResult(i, KEYS.REQUEST_QUOTE);
    }

    private void loadRecentActivities() {
        // Asks for "sell" activity for the key on a new thread and delivers results on the main
        // thread, where the list and adapter are updated.
        productsApi.getRecentActivities(searchKey, "sell")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<RecentActivityResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // Errors are left to the base observer, and the list keeps what it had
                        // before (empty on first load).
                        super.onError(e, context);
                    }

                    @Override
                    public void onNext(RecentActivityResponse recentActivityResponse) {
                        // Clearing first makes each response replace the rows rather than append
                        // to them.
                        activities.clear();
                        activities.addAll(recentActivityResponse.getRecentActivities());
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing here sets no result, so the caller sees whatever result was last set,
                // by default RESULT_CANCELED.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpActionBar() {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == KEYS.REQUEST_QUOTE) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Reads straight from the activity's activities list and binds three text fields per row.
     */
    private class ActivitiesAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;
        List<RecentActivity> mActivities;

        public ActivitiesAdapter(Context context, List<RecentActivity> activities) {
            mContext = context;
            mActivities = activities;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mActivities.size();
        }

        @Override
        public RecentActivity getItem(int position) {
            return mActivities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_market_activities, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            RecentActivity item = getItem(position);

            holder.tvMonth.setText(item.getMonth());
            // String.valueOf is needed because TextView.setText with an int would treat the number
            // as a string resource id.
            holder.tvEnquiryCount.setText(String.valueOf(item.getEnquiryCount()));
            holder.tvQuantity.setText(String.valueOf(item.getQuantity()));
            return convertView;
        }

        class Holder {
            TextView tvMonth;
            TextView tvEnquiryCount;
            TextView tvQuantity;

            public Holder(View v) {
                tvMonth = (TextView) v.findViewById(R.id.tvMonth);
                tvEnquiryCount = (TextView) v.findViewById(R.id.tvEnquiryCount);
                tvQuantity = (TextView) v.findViewById(R.id.tvQuantity);
            }
        }

    }

    /**
     * Uses the same value, 1001, as MarketBuyActivity's REQUEST_QUOTE.
     */
    interface KEYS {
        int REQUEST_QUOTE = 1001;
    }

}
