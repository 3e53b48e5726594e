/*
 * Lists the sellers the backend returns for a search key that arrives in the launching intent, and
 * opens a seller-specification screen when a row or its enquiry button is tapped. onCreate builds
 * the API client and an adapter over the shared sellers list, then calls loadSellers, whose
 * callback refills that same list and notifies the adapter. Back, the up button and an empty
 * result all return RESULT_KEY_CHANGED with the search key. A child screen that answers
 * REQUEST_QUOTE with RESULT_OK makes this screen return RESULT_OK and close. The subscription is
 * dropped in onDestroy.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.Quote;
import com.weltevia.holders.Row;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.Seller;
import com.weltevia.network.response_models.SellersResponse;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarketBuyActivity extends BaseActivity {

    ActionBar actionBar;
    Context context;
    ListView lvSellers;
    ProductsApi productsApi;
    ProgressDialog progressDialog;
    SellersAdapter adapter;
    String searchKey;
    TextView tvSearch;
    /**
     * Kept in a field so onDestroy can unsubscribe and stop a late response from touching a
     * finished screen.
     */
    Subscription sellersSubscription;
    /**
     * The adapter holds this exact instance, so the list must be changed in place (clear/addAll)
     * and never reassigned, or the adapter keeps showing the old list.
     */
    List<Seller> sellers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_buy);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_message_please_wait));

        // Read before logPage, the title text and the API call, which all use it.
        searchKey = getIntent().getStringExtra(KEYS.SEARCH_KEY);
        logPage("landing-page/" + searchKey);
        context = this;
        actionBar = getSupportActionBar();
        setUpActionBar();

        productsApi = new RequestHelper(context).getBuilder().create(ProductsApi.class);
        lvSellers = (ListView) findViewById(R.id.lvSellers);
        // The adapter shares the sellers list, so a later notifyDataSetChanged is enough to show
        // new data.
        adapter = new SellersAdapter(context, sellers);
        lvSellers.setAdapter(adapter);

        //featuring the search keyword
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        tvSearch.setText(searchKey);

        loadSellers();

        // The position indexes the same list the adapter draws from, so the tapped row and the
        // seller passed on always match.
        lvSellers.setOnItemClickListener((parent, view, position, id) -> {
            requestSellerSpecification(sellers.get(position));
        });
    }

    /**
     * Fills a Quote with label/value rows and blank values for the fields left to fill in, then
     * starts GenerateMarketQuote with REQUEST_TYPE 1 and the seller; the REQUEST_QUOTE code routes
     * its result through onActivityResult.
     */
    private void generateQuote(Seller item) {
        Quote quote = new Quote();
        quote.addRow(new Row(getString(R.string.quote_template_item_title),
                getString(R.string.market_buy_list_enquiry_button_text)));
        // For "weltevia" rows the product name is taken from the search key rather than from the
        // seller.
        if (item.getSourceName().equalsIgnoreCase("weltevia")) {
            quote.addRow(new Row(getString(R.string.quote_template_item_product_name), searchKey));
        } else {
            quote.addRow(new Row(getString(R.string.quote_template_item_product_name), item.getProductName()));
        }
        quote.addRow(new Row(getString(R.string.quote_template_item_quantity), ""));
        String toRequest = item.getTradeTerm();
        // Only a case-insensitive "To Request" is swapped for the localized text; any other trade
        // term passes through unchanged.
        if ("To Request".equalsIgnoreCase(toRequest)) toRequest = getString(R.string.market_buy_to_request);
        quote.addRow(new Row(getString(R.string.data_settings_label_trade_terms), toRequest));
        quote.addRow(new Row(getString(R.string.quote_template_item_packaging), ""));
        quote.addRow(new Row(getString(R.string.quote_template_item_shipment_to), ""));
        quote.addRow(new Row(getString(R.string.quote_template_item_shipment_date), ""));
        Intent i = new Intent(this, GenerateMarketQuote.class);
        i.putExtra("QUOTE", quote.getQuote());
        i.putExtra("TITLE", getString(R.string.market_buy_list_enquiry_button_text));
        i.putExtra("REQUEST_TYPE", 1);
        i.putExtra("SELLER", item);
        startActivityForResult(i, KEYS.REQUEST_QUOTE);
    }

    /**
     * Uses the same REQUEST_QUOTE code as the quote path, so one check in onActivityResult handles
     * both.
     */
    private void requestSellerSpecification(Seller item) {
        Intent i = new Intent(this, SellerSpecificationActivity.class);
        i.putExtra("SEARCHED_KEY", searchKey);
        i.putExtra("TO_COMPANY", item.getCompanyName());
        i.putExtra("TRADE_TERM", item.getTradeTerm());
        startActivityForResult(i, KEYS.REQUEST_QUOTE);
    }

    /**
     * The dialog is shown before subscribing, and both onError and onNext dismiss it.
     */
    private void loadSellers() {
        progressDialog.show();

        // The request runs on a new thread and results are delivered on the main thread, so the
        // list and adapter are only touched on the UI thread.
        sellersSubscription = productsApi.getSellers(searchKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<SellersResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        boolean tracked = super.onError(e, context);

                        // The not-found dialog appears only when the base observer's onError
                        // returns false.
                        if (!tracked) showNotFoundDialog();
                    }

                    @Override
                    public void onNext(SellersResponse sellersResponse) {
                        // Clearing first makes the response replace the rows rather than append to
                        // them.
                        sellers.clear();
                        sellers.addAll(sellersResponse.getSellers());
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();

                        // An empty result closes the screen with RESULT_KEY_CHANGED instead of
                        // leaving an empty list shown.
                        if (sellers.size() == 0) {
                            setResultAndfinish();
                        }
                    }
                });
    }

    /**
     * Held in a field so the OK button's listener, created before the dialog exists, can dismiss
     * it.
     */
    private AlertDialog alertDialogNotFound;

    private void showNotFoundDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setPositiveButton(com.weltevia.R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialogNotFound.dismiss();
            }
        });
        alertBuilder.setTitle("Product Not Found");
        alertBuilder.setMessage("We currently do not have available supply of this product. We will notify you as soon as there's available supply");
        alertDialogNotFound = alertBuilder.create();
        alertDialogNotFound.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled like back, so the caller gets the same result either way.
                setResultAndfinish();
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
        // Any other result code is ignored and this screen stays open.
        if (resultCode == RESULT_OK && requestCode == KEYS.REQUEST_QUOTE) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns the search key under SEARCH_KEY with the custom code RESULT_KEY_CHANGED, then
     * finishes; setResult must come before finish for the caller to receive it.
     */
    private void setResultAndfinish() {
        Intent i = new Intent();
        i.putExtra(KEYS.SEARCH_KEY, searchKey);
        setResult(KEYS.RESULT_KEY_CHANGED, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so a result is set before finishing.
        setResultAndfinish();
    }

    @Override
    protected void onDestroy() {
        if (sellersSubscription != null) {
            sellersSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Reads straight from the activity's sellers list, so it never keeps its own copy.
     */
    private class SellersAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;
        List<Seller> mSellers;

        public SellersAdapter(Context context, List<Seller> sellers) {
            mContext = context;
            mSellers = sellers;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mSellers.size();
        }

        @Override
        public Seller getItem(int position) {
            return mSellers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is given, and keeps its Holder in the
            // view's tag so later binds skip the findViewById lookups.
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_market_seller, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Seller item = getItem(position);

            // A "weltevia" row whose trade term is "To Request" has no price, so it shows the
            // request-price text in place of the trade term and unit. It also hides region and
            // price, and adds the company name under the source name only when that name is
            // present and is not "weltevia" itself.
            if(item.getSourceName().equalsIgnoreCase("weltevia") && item.getTradeTerm() != null && item.getTradeTerm().equalsIgnoreCase("To Request")) {
                // For example, source "weltevia" with company "X" gives "weltevia\n(X)", while
                // company "Weltevia" gives just "weltevia".
                String company = item.getSourceName();
                if(item.getCompanyName() != null && !item.getCompanyName().equalsIgnoreCase("weltevia")) {
                    company += "\n(" + item.getCompanyName() + ")";
                }
                holder.tvName.setText(company);

                String toRequest = getString(R.string.market_buy_list_request_price);

                holder.tvTradeTerm.setText(toRequest);

                holder.tvRegion.setVisibility(View.GONE);
                holder.tvPrice.setVisibility(View.GONE);
                holder.tvUnit.setText(toRequest);
            } else {
                // Every other row always shows the company in parentheses on a second line, e.g.
                // "alibaba\n(X)".
                String company = item.getSourceName() + "\n(" + item.getCompanyName() + ")";
                holder.tvName.setText(company);
                // String.valueOf turns the price into text, whatever its numeric type.
                holder.tvPrice.setText(String.valueOf(item.getPrice()));
                holder.tvTradeTerm.setText(item.getTradeTerm());
                holder.tvRegion.setText(item.getCountryName());
                holder.tvUnit.setText(item.getUnit());

                // Visibility is reset here because a recycled view may come from a row whose first
                // branch hid region and price.
                holder.tvRegion.setVisibility(View.VISIBLE);
                holder.tvPrice.setVisibility(View.VISIBLE);
            }

            // Reset to transparent for every row, so a recycled view never keeps the highlight
            // from a sponsored or "weltevia" row.
            int color = Color.TRANSPARENT;
            if(item.isSponsored() || item.getSourceName().equalsIgnoreCase("weltevia")) {
                color = ContextCompat.getColor(context, R.color.yellow_xx_lighter);
            }

            // Starts from the default icon and switches only for a case-insensitive match on
            // "alibaba" or either spelling of the India source.
            int image = R.drawable.market_ss;
            if(item.getSourceName().equalsIgnoreCase("alibaba")) {
                image = R.drawable.market_ali;
            } else if(item.getSourceName().equalsIgnoreCase("indiamarket") ||
                    item.getSourceName().equalsIgnoreCase("indiamart")) {
                image = R.drawable.market_im;
            }

            holder.ivIcon.setImageResource(image);

            holder.wrapper.setBackgroundColor(color);

            // The seller goes in the button's tag and the listener reads it back at click time, so
            // a recycled button acts on the row it now shows.
            holder.btnEnquiry.setTag(item);
            holder.btnEnquiry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSellerSpecification((Seller) v.getTag());
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views once per inflated layout.
         */
        class Holder {
            ImageView ivIcon;
            TextView tvName;
            TextView tvTradeTerm;
            TextView tvRegion;
            TextView tvPrice;
            TextView tvUnit;
            View wrapper;
            Button btnEnquiry;

            public Holder(View v) {
                ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
                tvName = (TextView) v.findViewById(R.id.tvName);
                tvTradeTerm = (TextView) v.findViewById(R.id.tvTradeTerm);
                tvRegion = (TextView) v.findViewById(R.id.tvRegion);
                tvPrice = (TextView) v.findViewById(R.id.tvPrice);
                tvUnit = (TextView) v.findViewById(R.id.tvUnit);
                wrapper = v.findViewById(R.id.wrapper);
                btnEnquiry = (Button) v.findViewById(R.id.btnEnquiry);
            }
        }

    }

    /**
     * RESULT_KEY_CHANGED (1003) is a custom result code, distinct from Android's RESULT_OK (-1)
     * and RESULT_CANCELED (0).
     */
    public interface KEYS {
        String SEARCH_KEY = "SEARCH_KEY";
        int REQUEST_QUOTE = 1001;
        int RESULT_KEY_CHANGED = 1003;
    }

}
