/*
 * Lists trades for one searched product, filtered by a buy/sell position and a set of trade
 * regions kept in BrokerageListPreferences. onCreate resets those preferences, reads the search
 * term from the intent, builds the list header and adapter, then requests trades through
 * TradesApi. The response replaces the shared trades list that both the adapter and the item click
 * handler read. The header's filter button opens MarketBrokerageFilterActivity, and an OK result
 * refreshes the header labels and reloads the trades. Tapping an open trade opens its details, and
 * an OK from there or the "yes" button closes this screen with RESULT_OK.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.TradesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.GetTradesResponse;
import com.weltevia.network.response_models.STradeRegion;
import com.weltevia.network.response_models.Trade;
import com.weltevia.preferences.BrokerageListPreferences;
import com.weltevia.utilities.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MarketBrokerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar();
        setContentView(R.layout.activity_market_broker);

        pref = new BrokerageListPreferences(this);
        // Runs before preLoadStaticData and initViews, which read the sort index and regions from
        // these preferences, so every opening of this screen starts from the reset values.
        pref.resetDefaults();
        searchedProduct = getIntent().getStringExtra(KEYS.SEARCH_KEY);

        // Order matters: initViews writes filteredPosition into the header and the rows format
        // dates with sdf, both set here, and loadData needs the api that initViews creates.
        preLoadStaticData();
        initViews();
        loadData();
    }

    private void preLoadStaticData() {
        // Gives a two-line label, day/month/year above 12-hour time with an AM/PM marker, which
        // render upper-cases.
        sdf = new SimpleDateFormat("dd/MM/yy\nhh:mm a");
        positions = getResources().getStringArray(R.array.brokerage_filter_positions);
        // The stored sort index doubles as an index into the label array; loadData maps the same
        // index to 0 = buy, 1 = sell, anything else = both. An index outside the array throws.
        filteredPosition = positions[pref.getSortBy()];
    }

    /**
     * Holds the activity's own trades list by reference, so loadData refills that list in place
     * and only has to call notifyDataSetChanged.
     */
    private class BrokerageListAdapter extends BaseAdapter {

        List<Trade> trades;
        Context context;
        LayoutInflater inflater;

        public BrokerageListAdapter(Context context, List<Trade> products, LayoutInflater inflater) {
            this.context = context;
            this.trades = products;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return trades.size();
        }

        @Override
        public Trade getItem(int position) {
            return trades.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Trade item = getItem(position);

            // Recycled rows keep their Holder in the view tag, so the child views are looked up
            // only once per inflated row.
            Holder h = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_brokerage_trade, parent, false);
                h = new Holder(convertView);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }

            h.render(item);
            return convertView;
        }

        private class Holder {
            TextView tvCompanyName;
            TextView tvProductName;
            TextView tvTagTradeType;
            TextView tvTradeTerm;
            TextView tvTradeRegion;
            TextView tvTradeDate;
            TextView btnStatus;
            TextView btnView;
            View btnWrapper;

            public Holder(View v) {
                tvCompanyName = (TextView) v.findViewById(R.id.tvCompanyName);
                tvProductName = (TextView) v.findViewById(R.id.tvProductName);
                tvTagTradeType = (TextView) v.findViewById(R.id.tvTagTradeType);
                tvTradeTerm = (TextView) v.findViewById(R.id.tvTradeTerm);
                tvTradeRegion = (TextView) v.findViewById(R.id.tvTradeRegion);
                tvTradeDate = (TextView) v.findViewById(R.id.tvTradeDate);
                btnStatus = (TextView) v.findViewById(R.id.btnStatus);
                btnView = (TextView) v.findViewById(R.id.btnView);
                btnWrapper = v.findViewById(R.id.btnWrapper);
            }

            public void render(Trade item) {
                tvCompanyName.setText(item.getCompany());
                tvProductName.setText(item.getDefaultProduct().getName());

                // Starts with buy text and purple styling; any position other than "sell" (in any
                // case) is drawn as buy.
                String position = context.getString(R.string.trade_brokerage_filter_position_buy).toUpperCase();
                int tagBg = R.drawable.bg_buy_tag;
                int btnBg = R.drawable.button_bg_selector_light_purple;

                if (item.getPosition().equalsIgnoreCase("sell")) {
                    position = context.getString(R.string.trade_brokerage_filter_position_sell).toUpperCase();
                    tagBg = R.drawable.bg_sell_tag;
                    btnBg = R.drawable.button_bg_selector_light_grey;
                }
                tvTagTradeType.setText(position);
                tvTagTradeType.setBackgroundResource(tagBg);
                btnWrapper.setBackgroundResource(btnBg);


                tvTradeTerm.setText(item.getTradeTerm());
                // Cleared on every render so a recycled row never keeps an earlier region text.
                tvTradeRegion.setText(null);

                // The timestamp is in seconds; the 1000L literal keeps the product in long
                // arithmetic, since for example 1,600,000,000 s times 1000 is far beyond the int
                // range.
                Date d = new Date(item.getValidTillTs() * 1000L);
                String dateStr = sdf.format(d).toUpperCase();
                String status = item.getCurrentStatus();

                // Only "open" shows the view button. "expired" and "successful" get localized text
                // and drop the date; any other non-empty status is shown verbatim with the date,
                // and a null or empty status leaves the status text null while still showing the
                // date.
                int visibility = View.GONE;

                if (status != null && status.length() > 0) {
                    if (status.equalsIgnoreCase("open")) {
                        visibility = View.VISIBLE;
                        status = MarketBrokerActivity.this.getString(R.string.trade_broker_list_status_open);
                    } else if (status.equalsIgnoreCase("expired")) {
                        status = MarketBrokerActivity.this.getString(R.string.trade_broker_list_status_expired);
                        dateStr = null;
                    } else if (status.equalsIgnoreCase("successful")) {
                        status = MarketBrokerActivity.this.getString(R.string.trade_broker_list_status_successful);
                        dateStr = null;
                    }
                }
                tvTradeDate.setText(dateStr);
                btnStatus.setText(status);
                btnView.setVisibility(visibility);
            }
        }
    }


    /**
     * View and state fields used by the header, the list and the filter round trip.
     */
    ActionBar actionBar;
    private ListView lvList;
    Context context;
    private BrokerageListAdapter adapter;
    private TradesApi api;
    private TextView tvFilterPosition;
    private TextView tvFilterCountry1;
    private TextView tvFilterCountry2;
    private TextView tvFilterCountry3;
    private TextView tvFilterCountry4;
    private String[] positions;
    private String filteredPosition;
    private BrokerageListPreferences pref;
    private Button btnFilter;
    private TextView tvSearchedProductName;
    private String searchedProduct;
    private View wrapperError;
    private Button btnYes;
    private View wrapperListHeadings;
    private SimpleDateFormat sdf;


    private void initViews() {
        lvList = (ListView) findViewById(R.id.lvList);
        wrapperError = findViewById(R.id.wrapperError);
        btnYes = (Button) findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeToFutureOpportunities();
            }
        });

        // Inflated with the list as parent but not attached, so the header gets list layout params
        // before addHeaderView adds it.
        View headerView = getLayoutInflater().inflate(R.layout.header_market_broker, lvList, false);

        wrapperListHeadings = headerView.findViewById(R.id.wrapperListHeadings);

        tvSearchedProductName = (TextView) headerView.findViewById(R.id.tvSearchedProductName);
        tvSearchedProductName.setText(searchedProduct);

        tvFilterPosition = (TextView) headerView.findViewById(R.id.tvFilterPosition);
        tvFilterPosition.setText(filteredPosition);
        tvFilterCountry1 = (TextView) headerView.findViewById(R.id.tvFilterCountry1);
        tvFilterCountry2 = (TextView) headerView.findViewById(R.id.tvFilterCountry2);
        tvFilterCountry3 = (TextView) headerView.findViewById(R.id.tvFilterCountry3);
        tvFilterCountry4 = (TextView) headerView.findViewById(R.id.tvFilterCountry4);
        setCountriesFilterText();

        btnFilter = (Button) headerView.findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrokerageListFilter();
            }
        });

        // The header is added before setAdapter; older Android versions require that order.
        lvList.addHeaderView(headerView);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The header view takes position 0, so a click on it has no trade.
                if (position < 1)
                    return;

                // Since we have added a header view, the selected position index is wrong.
                // E.g.: If you click 1st position, it should be 0, but it appears as 1 since we have header view at 0.
                // So just decrement to sync up the index.
                Trade t = trades.get(position - 1);
                // Only open trades open details, matching the rows, which show the view button
                // only for open trades.
                if (t.getCurrentStatus() != null && t.getCurrentStatus().equalsIgnoreCase("open"))
                    openTradeDetails(t);
            }
        });

        // Field initializers run at construction, so trades is already a non-null empty list when
        // the adapter takes it.
        adapter = new BrokerageListAdapter(this, trades, getLayoutInflater());
        lvList.setAdapter(adapter);
        api = new RequestHelper(this).getBuilder().create(TradesApi.class);
    }

    /**
     * Sends a channel message built from a template in which every "%" is replaced by the searched
     * product. Any exception, including the NullPointerException that replace throws for a null
     * product, is only printed, and the screen still returns RESULT_OK and finishes.
     */
    private void subscribeToFutureOpportunities() {

        try {
            app.getXmppService().sendChannelMessage(
                    getString(R.string.trade_subscribe_future_opportunities).replace("%", searchedProduct),
                    112, 1);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        setResult(RESULT_OK);
        finish();
    }

    private void openTradeDetails(Trade t) {
        Intent i = new Intent(this, MarketTradeDetailsActivity.class);
        i.putExtra("MARKET_TRADE", t);
        startActivityForResult(i, KEYS.REQUEST_TRADE_DETAILS);
    }

    /**
     * Shows either the "all" label or up to three region names; a fourth label becomes visible
     * only when more than three regions are stored, and its text is left as the layout set it. For
     * example, five stored regions fill labels 1 to 3 and reveal label 4.
     */
    private void setCountriesFilterText() {
        // Labels a narrower selection doesn't fill are hidden again.
        tvFilterCountry2.setVisibility(View.GONE);
        tvFilterCountry3.setVisibility(View.GONE);
        tvFilterCountry4.setVisibility(View.GONE);

        if (pref.areAllSelected()) {
            tvFilterCountry1.setText(getText(R.string.trade_brokerage_filter_countries_all));
        } else {

            List<STradeRegion> regions = pref.getRegions();
            int count = regions.size();
            String name;

            if (count > 0) {
                name = regions.get(0).getName();
                tvFilterCountry1.setText(name);
                tvFilterCountry1.setVisibility(View.VISIBLE);
            }
            if (count > 1) {
                name = regions.get(1).getName();
                tvFilterCountry2.setText(name);
                tvFilterCountry2.setVisibility(View.VISIBLE);
            }
            if (count > 2) {
                name = regions.get(2).getName();
                tvFilterCountry3.setText(name);
                tvFilterCountry3.setVisibility(View.VISIBLE);
            }
            if (count > 3) {
                tvFilterCountry4.setVisibility(View.VISIBLE);
            }
        }
    }

    private void openBrokerageListFilter() {
        Intent i = new Intent(this, MarketBrokerageFilterActivity.class);
        startActivityForResult(i, KEYS.REQUEST_FILTER);
    }


    /**
     * Turns the stored filters into request arguments. Sort index 0 gives ["buy"], 1 gives
     * ["sell"] and any other value gives both; region ids are collected only when not everything
     * is selected, otherwise the list goes out empty.
     */
    private void loadData() {
        List<String> positions = new ArrayList<>();

        if (pref.getSortBy() == 0) {
            positions.add("buy");
        } else if (pref.getSortBy() == 1) {
            positions.add("sell");
        } else {
            // either
            positions.add("buy");
            positions.add("sell");
        }

        // Now populate regions
        List<Integer> regions = new ArrayList<>();
        List<STradeRegion> selectedRegions = pref.getRegions();

        if (!pref.areAllSelected()) {
            for (STradeRegion r : selectedRegions) {
                regions.add(r.getId());
            }
        }

        // The request runs on a new thread, the observer runs on the main thread, and flatMap
        // unwraps the response into its trade list. On error the previous list stays on screen.
        api.getTrades(searchedProduct, positions, regions, 100, 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .flatMap(new Func1<GetTradesResponse, Observable<List<Trade>>>() {
                    @Override
                    public Observable<List<Trade>> call(GetTradesResponse getTradesResponse) {
                        return Observable.just(getTradesResponse.getTrades());
                    }
                })
                .subscribe(new MObserver<List<Trade>>() {
                    @Override
                    public void onError(Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                    }

                    @Override
                    public void onNext(List<Trade> tradesResponse) {
                        // Refilled in place rather than reassigned, because the adapter and the
                        // click handler hold this same list object.
                        trades.clear();
                        trades.addAll(tradesResponse);
                        LogUtil.log("Trades : " + trades);

                        adapter.notifyDataSetChanged();

                        // An empty result hides the column headings and shows the error area,
                        // which holds the button for subscribing to future opportunities.
                        if(tradesResponse.size() ==0) {
                            wrapperError.setVisibility(View.VISIBLE);
                            wrapperListHeadings.setVisibility(View.GONE);
                        } else {
                            wrapperError.setVisibility(View.GONE);
                            wrapperListHeadings.setVisibility(View.VISIBLE);
                        }

                    }
                });
    }

    /**
     * Shared list: written only by loadData's observer and read by the adapter and the item click
     * handler.
     */
    List<Trade> trades = new ArrayList<>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation simply closes the screen; super still runs for other menu items.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child screens change nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case KEYS.REQUEST_FILTER:
                    // The filter screen has just saved new preferences, so the label, the region
                    // labels and the trade list are all rebuilt from them.
                    filteredPosition = positions[pref.getSortBy()];
                    tvFilterPosition.setText(filteredPosition);
                    setCountriesFilterText();
                    loadData();
                    break;

                case KEYS.REQUEST_TRADE_DETAILS:
                    // A completed trade detail also closes this list, passing RESULT_OK and the
                    // trade's channel on to whoever started it.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * SEARCH_KEY names the intent extra read in onCreate; the two request codes let
     * onActivityResult tell the filter screen from the trade details screen.
     */
    public interface KEYS {

        String SEARCH_KEY = "SEARCH_KEY";
        int REQUEST_FILTER = 1001;
        int REQUEST_TRADE_DETAILS = 1002;
    }

}
