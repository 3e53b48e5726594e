/*
 * Loads the user's subscribed products, converts their prices into the chosen currency and shows
 * them as a list the user can search and reorder by dragging. getProducts fetches the products,
 * then fetches historical exchange rates back to the earliest price date they need, and joins both
 * before updating the list on the main thread. baseProducts holds the full list in the saved
 * order, and products holds what the adapter shows: either that same list or a filtered copy.
 * Dragging a row rewrites the saved order, which sortBaseProducts applies on the next load. After
 * the first successful load, an info popup and then a chain of tooltips run one after another.
 */
package com.weltevia.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.activities.DataInviteActivity;
import com.weltevia.activities.DataSettingsActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.ProductDetailsActivity;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.dialogs.TooltipDialog;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ExchangeRateApi;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ErrorResponse;
import com.weltevia.network.response_models.HistoricalExchangeRates;
import com.weltevia.network.response_models.Product;
import com.weltevia.network.response_models.ProductsResponse;
import com.weltevia.network.response_models.Stats;
import com.weltevia.preferences.ProductOrderingPreferences;
import com.weltevia.preferences.SubscriptionPreferences;
import com.weltevia.preferences.TooltipPreferences;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.LogUtil;
import com.weltevia.views.helpers.DragHelperCallback;
import com.weltevia.views.listeners.AdapterDragListeners;
import com.weltevia.views.listeners.ViewHolderDragListeners;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProductsFragment extends BaseFragment {
    public static final String EXTRA_KEY_PRODUCT_ID = "PRODUCT_ID";
    private static final String LANG_CN = "zh";
    private HomeActivity parentActivity;
    private ProductsApi productsApi;
    private ExchangeRateApi exchangeRateApi;
    private RecyclerView rvProducts;
    /**
     * Rows the adapter shows. When no filter is set this is the same list object as baseProducts,
     * so any change to one is a change to the other.
     */
    private List<Product> products = new ArrayList<>();
    private String[] currencies, tradeTerms, regions;
    private View wrapperData;
    private TextView tvCurrentSettings;
    private SubscriptionPreferences subscriptionPreferences;
    private String selectedCurrency, lang;
    private TooltipPreferences tooltipPreferences;
    private ProductOrderingPreferences productOrderingPreferences;
    private ItemTouchHelper dragHelper;
    private Adapter adapter;
    /**
     * The full product list from the last successful load, after sortBaseProducts has applied the
     * saved order.
     */
    private List<Product> baseProducts = new ArrayList<>();
    private ImageView wrapperActivateBg;
    /**
     * Set only after a successful load; onPrepareOptionsMenu keeps the search item hidden until
     * then.
     */
    boolean pageActive = false;
    /**
     * Starting point for the exchange-rate request. The load lowers it to the earliest previous
     * price date it can parse.
     */
    private Date date;
    /**
     * A value of -1 means no product was passed in; only ids above zero make a load open that
     * product's details page right away.
     */
    private int selectedProductId = -1;
    private HistoricalExchangeRates historicalExchangeRates;
    /**
     * Search text, or null when the list is unfiltered. It is never left as an empty string,
     * because onQueryTextChange turns an empty query into null.
     */
    private String filter;
    /**
     * Built on the first request and kept, so later calls show the same dialog again instead of
     * creating a new one.
     */
    private AlertDialog transferToBenchmarkDialog = null;
    private MenuItem search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default currency label until onResume reads the saved currency index from subscription
        // preferences.
        selectedCurrency = getString(R.string.data_settings_currency_item_rmb);
        parentActivity = (HomeActivity) getActivity();
        // Compared with LANG_CN when rows are bound, to choose the Chinese or the default product
        // names and units.
        lang = Locale.getDefault().getLanguage();
        productsApi = new RequestHelper(parentActivity).getBuilder().create(ProductsApi.class);
        exchangeRateApi = new RequestHelper(parentActivity).getBuilder().create(ExchangeRateApi.class);
        currencies = getResources().getStringArray(R.array.data_settings_currencies);
        tradeTerms = getResources().getStringArray(R.array.data_settings_trade_terms);
        regions = getResources().getStringArray(R.array.data_settings_regions);
        subscriptionPreferences = new SubscriptionPreferences(parentActivity);
        tooltipPreferences = new TooltipPreferences(parentActivity);
        productOrderingPreferences = new ProductOrderingPreferences(parentActivity);
        setHasOptionsMenu(true);
        AnalyticsUtil.logPageOpened("Data_Page");
        Bundle args = getArguments();
        if(args != null) {
            // Missing arguments, or arguments without the key, leave the -1 default, which means
            // no product is opened automatically.
            selectedProductId = args.getInt(EXTRA_KEY_PRODUCT_ID, -1);
        }
        LogUtil.log("$$$$$$$$$$$$4 Selected Product Id : " + selectedProductId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wrapperData = view.findViewById(R.id.wrapperData);
        wrapperActivateBg = (ImageView) view.findViewById(R.id.wrapperActivateBg);
        TextView tvLastUpdated = (TextView) view.findViewById(R.id.tvLastUpdated);
        tvCurrentSettings = (TextView) view.findViewById(R.id.tvCurrentSettings);
        Button btnChangeSettings = (Button) view.findViewById(R.id.btnChangeSettings);
        // The tvLastUpdated text below is set from the device clock when the view is created, not
        // from any time in the server response.
        btnChangeSettings.setOnClickListener(v -> changeSettings());
        tvLastUpdated.setText(DateUtils.getDateNumericalWithTime(new Date()));

        rvProducts = (RecyclerView) view.findViewById(R.id.rvProducts);
        adapter = new Adapter();
        rvProducts.setLayoutManager(new LinearLayoutManager(parentActivity));
        rvProducts.setItemAnimator(new DefaultItemAnimator());
        rvProducts.setAdapter(adapter);
        // The callback is given the adapter, whose AdapterDragListeners methods react to moves and
        // dismissals. Dragging only starts from the row's long click, in ViewHolder.onLongClick.
        DragHelperCallback dragHelperCallback = new DragHelperCallback(adapter);
        dragHelper = new ItemTouchHelper(dragHelperCallback);
        dragHelper.attachToRecyclerView(rvProducts);
        // The load starts here, after the adapter exists, because onNext calls
        // adapter.notifyDataSetChanged.
        getProducts();
    }

    private void showDataInfo() {
        // On the first visit the info dialog is shown, and the tooltips wait until it goes away.
        // On later visits the tooltips start at once.
        if(!tooltipPreferences.hasDataInfoPopupBeenDisplayed()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            View v = View.inflate(getActivity(), R.layout.dialog_data_info, null);
            ImageView ivClose = (ImageView) v.findViewById(R.id.ivClose);
            alertBuilder.setView(v);
            // Closing through ivClose calls cancel, and a cancelled dialog is also dismissed. So
            // this listener runs on every way out of the dialog, marks it as shown and passes
            // control to showTooltips.
            alertBuilder.setOnDismissListener(dialog -> {
                tooltipPreferences.markDataInfoPopupAsDisplayed();
                showTooltips();
            });
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
            ivClose.setOnClickListener(view -> alertDialog.cancel());
        }
        else {
            showTooltips();
        }
    }

    private void getProducts() {
        // Two requests in sequence: the products response decides the date for the exchange-rate
        // request, and zip waits for that single rate response before it sends the products, with
        // the rates attached, to the observer.
        productsApi.getSubscribedProducts()
                .flatMap((ProductsResponse productsResponse) -> {
                    // Find the earliest date for which exchange rates are needed
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.DAY_OF_YEAR, -2);
                    date = new Date(c.getTimeInMillis());
                    // Only a previous date that parses as yyyy-MM-dd can move date earlier. Null
                    // stats, null dates and unparseable strings leave it unchanged.
                    for(Product product : productsResponse.getProducts()) {
                        Stats stats = product.getPricesResponse().getStats();
                        if(stats != null && stats.getPreviousDate() != null) {
                            String dateStr = stats.getPreviousDate();
                            try {
                                Date d = sdf.parse(dateStr);
                                if(d.getTime() < date.getTime()) date = d;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Date.getTime is in milliseconds, so dividing by 1000 sends the date as
                    // seconds since the epoch.
                    return Observable.zip(Observable.just(productsResponse),
                            exchangeRateApi.getHistoricalExchangeRates(date.getTime() / 1000),
                            (productsResponse1, historicalExchangeRateResponse1) -> {
                                productsResponse1.setHistoricalExchangeRates(
                                        historicalExchangeRateResponse1.getRates());
                                return productsResponse1;
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<ProductsResponse>() {
                    // Both callbacks first check isVisible, so a response that arrives after the
                    // fragment has left the screen changes nothing.
                    @Override
                    public void onError(Throwable e) {
                        if(isVisible()) {
                            // Only when the shared observer's onError returns false does this
                            // fragment swap to the activation background and pick a reaction in
                            // handleError.
                            if (!super.onError(e, parentActivity)) {
                                wrapperActivateBg.setVisibility(View.VISIBLE);
                                wrapperData.setVisibility(View.GONE);
                                handleError(e);
                            }
                        }
                    }

                    @Override
                    public void onNext(ProductsResponse productsResponse) {
                        if(isVisible()) {
                            // Marking the page active and invalidating the menu lets
                            // onPrepareOptionsMenu show the search item.
                            pageActive = true;
                            parentActivity.invalidateOptionsMenu();
                            new TooltipPreferences(parentActivity).activateProducts();
                            wrapperActivateBg.setVisibility(View.GONE);
                            wrapperData.setVisibility(View.VISIBLE);
                            // The rows are ordered and filtered here before notifyDataSetChanged.
                            // The rates are stored before that call as well, because every bind
                            // reads historicalExchangeRates.
                            baseProducts = productsResponse.getProducts();
                            sortBaseProducts();
                            products = filterProducts();
                            historicalExchangeRates = productsResponse.getHistoricalExchangeRates();
                            adapter.notifyDataSetChanged();
                            // A product id passed in the arguments opens that product's details
                            // page directly and skips the info popup. An id that matches no loaded
                            // product opens nothing.
                            if (selectedProductId > 0) {
                                for (Product p : baseProducts) {
                                    if (p.getId() == selectedProductId) {
                                        openProductsPage(p);
                                        break;
                                    }
                                }
                            }
                            else {
                                // The info popup is posted 300 ms later, and any exception thrown
                                // while showing it is ignored.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    try {
                                        showDataInfo();
                                    }
                                    catch (Exception e) {
                                    }
                                }, 300);
                            }
                        }
                    }
                });
    }

    /**
     * Walks the saved id order from last to first and moves each matching product to the front.
     * The list then starts in the saved order, and products not in the saved order keep their
     * relative order after them. Example: base [A,B,C,D] with saved order [C,A]. At i=1, A moves
     * to the front, giving [A,B,C,D]. At i=0, C moves to the front, giving [C,A,B,D].
     */
    private void sortBaseProducts() {
        List<Integer> order = productOrderingPreferences.getProductOrdering();
        LogUtil.log("Product Ordering: " + order);
        for(int i = order.size() - 1; i >= 0; i--) {
            int id = order.get(i);
            // Each saved id is looked up through indexOf with a Product built from only that id.
            // An id that is no longer subscribed gives -1 and is skipped.
            int index = baseProducts.indexOf(new Product(id));
            if(index >= 0) {
                baseProducts.add(0, baseProducts.remove(index));
            }
        }
    }

    /**
     * Reads the Retrofit error body as an ErrorResponse and acts on its code. NO_SUBSCRIPTION goes
     * to the landing page and opens the invite screen. Three other codes show the benchmark
     * dialog. A non-null code that matches none of these does nothing. A null code, a body that
     * cannot be read, or an error that is not a RetrofitError shows the unknown-error toast.
     */
    private void handleError(Throwable e) {
        e.printStackTrace();
        if (e instanceof RetrofitError) {
            try {
                ErrorResponse error = (ErrorResponse) ((RetrofitError) e).getBodyAs(ErrorResponse.class);
                if (error.getErrorCode() != null) {
                    if (error.getErrorCode().equalsIgnoreCase("NO_SUBSCRIPTION")) {
                        goHome();
                        requestCredits();
                    }
                    else if(error.getErrorCode().equalsIgnoreCase("EXPIRED_SUBSCRIPTION")) {
                        showTransferToBenchmarkDialog();
                    }
                    else if(error.getErrorCode().equalsIgnoreCase("EXCEEDED_THE_CROSSING_CREDITS")) {
                        showTransferToBenchmarkDialog();
                    }
                    else if(error.getErrorCode().equalsIgnoreCase("INSUFFICIENT_CREDITS")) {
                        showTransferToBenchmarkDialog();
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
        }
    }

    private void showTransferToBenchmarkDialog() {
        if(transferToBenchmarkDialog == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            View v = View.inflate(getActivity(), R.layout.dialog_transfer_to_benchmark, null);
            TextView tvPurchaseCredit = (TextView) v.findViewById(R.id.tvPurchaseCredit);
            alertBuilder.setView(v);
            // The cancel listener runs on back or outside taps, but not on the dismiss below. So
            // each way of leaving the dialog opens the data gate page exactly once.
            alertBuilder.setOnCancelListener(dialog -> parentActivity.openDataGatePage());
            transferToBenchmarkDialog = alertBuilder.create();
            tvPurchaseCredit.setOnClickListener(view -> {
                transferToBenchmarkDialog.dismiss();
                parentActivity.openDataGatePage();
            });
        }
        transferToBenchmarkDialog.show();
    }

    /**
     * With no filter this returns baseProducts itself, not a copy. Otherwise it returns a new list
     * of the products whose English or Chinese name contains the filter, ignoring case, and each
     * product is added at most once.
     */
    private List<Product> filterProducts() {
        List<Product> list;
        if (filter == null) list = baseProducts;
        else {
            list = new ArrayList<>();
            for(Product product : baseProducts) {
                if (product.getName().toLowerCase().contains(filter.toLowerCase())) list.add(product);
                else if (product.getNameCn().toLowerCase().contains(filter.toLowerCase())) list.add(product);
            }
        }
        return list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_data_fragment, menu);
        // Kept in a field so onPrepareOptionsMenu can change its visibility. It stays null until
        // this method has run.
        search = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) (menu.findItem(R.id.action_search).getActionView());
        searchView.setQueryHint(getString(R.string.search_hint));
        final InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query while no filter is set does nothing, which avoids a needless
                // reload. Any other change sets or clears the filter and rebuilds the shown list.
                if(filter == null && query.length() == 0) return false;
                if(query.length() > 0) {
                    filter = query;
                }
                else {
                    filter = null;
                }
                reloadData();
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(search,
            new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search view always clears the filter, so products points at
                    // baseProducts again and dragging is possible.
                    filter = null;
                    reloadData();
                    parentActivity.invalidateOptionsMenu();
                    return true;
                }
            }
        );
    }

    private void reloadData() {
        // The filter is applied to baseProducts each time, so the rows always reflect the latest
        // load and the saved order.
        products = filterProducts();
        adapter.notifyDataSetChanged();
    }

    private void changeSettings() {
        Intent i = new Intent(parentActivity, DataSettingsActivity.class);
        startActivity(i);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean shouldBeVisible;
        try {
            // The search item is shown only while the navigation drawer is closed and a load has
            // succeeded.
            shouldBeVisible = !parentActivity.isDrawerOpen() && pageActive;
            search.setVisible(shouldBeVisible);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        parentActivity.logPage("data-page");
        // The saved currency, trade term and region are indexes into the resource arrays loaded in
        // onCreate, so they must lie inside those arrays.
        selectedCurrency = currencies[subscriptionPreferences.getCurrency()];
        // Rebinding reruns the currency conversion and the FOB check in onBindViewHolder, so
        // changes made in the settings screen show when the user returns.
        adapter.notifyDataSetChanged();
        String currentSettings = String.format("%s (%s)",
                tradeTerms[subscriptionPreferences.getTradeTerm()],
                regions[subscriptionPreferences.getRegion()]);
        tvCurrentSettings.setText(currentSettings);
        showTooltips();
    }

    private void showTooltips() {
        // Does nothing until the fragment is attached, has rows, has no tooltip already on screen
        // and has been marked as activated by a successful load.
        if(!isAdded() || products.size() == 0 || parentActivity.isTooltipVisible() || !new TooltipPreferences(parentActivity).hasProductsBeenActivated()) {
            return;
        }
        // The settings tooltip comes first. It is marked as seen right after it is shown and the
        // details tooltip is marked as unseen, so the dismiss callback's call to showTooltips goes
        // on to the details tooltip.
        if(!new TooltipPreferences(parentActivity).hasProductSettingsTooltipBeenDisplayed()) {
            int y = (int) (getResources().getDimension(R.dimen.data_tooltip_1_y));
            parentActivity.showTooltipWithCallback(null, y, R.string.tooltip_label_data_settings, R.drawable.tooltip_2, "product_settings_tooltip", new TooltipDialog.DismissCallback() {
                @Override
                public void onDismissed() {
                    showTooltips();
                }
            });
            new TooltipPreferences(parentActivity).markProductDetailsPopupAsUnseen();
            new TooltipPreferences(parentActivity).markProductSettingsPopupAsSeen();
        }
        else if(!new TooltipPreferences(parentActivity).hasProductDetailsTooltipBeenDisplayed()) {
            int y = (int) (getResources().getDimension(R.dimen.tooltip_product_details_top_margin));
            int location[] = new int[2];
            rvProducts.getLocationOnScreen(location);
            rvProducts.getLocationInWindow(location);
            // The details tooltip is placed at the list's vertical position in the window when
            // that is positive. Otherwise the dimension resource gives the position.
            if(location[1] > 0) y = location[1];
            int x = (int) (getResources().getDimension(R.dimen.tooltip_y));
            parentActivity.showTooltip(x, y, R.string.tooltip_label_data_product_details, R.drawable.tooltip_2, "product_details_tooltip");
            new TooltipPreferences(parentActivity).markProductDetailsPopupAsSeen();
        }
    }

    private void openProductsPage(Product selectedProduct) {
        // The rate map for the current currency is attached to the product before it travels as
        // the PRODUCT extra, so the details page gets the same conversion the list used.
        selectedProduct.setHistoricalExchangeRate(historicalExchangeRates.getRate(parentActivity, selectedCurrency));
        Intent i = new Intent(parentActivity, ProductDetailsActivity.class);
        i.putExtra("PRODUCT", selectedProduct);
        startActivity(i);
    }

    /**
     * Binds products, not baseProducts. The drag callbacks change products in place, which also
     * reorders baseProducts whenever the list is unfiltered.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> implements AdapterDragListeners {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.data_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The click reads the holder's current adapter position, so it opens the product
            // that the row shows now in the current list.
            holder.position = position;
            final Product item = getItem(position);
            holder.view.setOnClickListener(v -> {
                int currentPosition = holder.getAdapterPosition();
                if(currentPosition == RecyclerView.NO_POSITION) return;
                Product selectedProduct = products.get(currentPosition);
                if(selectedProduct != null) openProductsPage(selectedProduct);
            });

            String currentName;
            if (lang.equalsIgnoreCase(LANG_CN)) currentName = item.getNameCn();
            else currentName = item.getName();

            Stats stats = item.getPricesResponse().getStats();

            String currentUnit;
            if (lang.equalsIgnoreCase(LANG_CN)) currentUnit = item.getUnitCn();
            else currentUnit = item.getUnit();

            Double currentPrice = stats.getCurrentPrice();
            Double previousPrice = stats.getPreviousPrice();
            Double high = stats.getHigh();
            Double low = stats.getLow();

            // The FOB choice is made by comparing the localized FOB label with the label of the
            // saved trade term. A match swaps all four figures for their FOB versions.
            if ((getString(R.string.data_settings_trade_term_item_fob)).equalsIgnoreCase(tradeTerms[subscriptionPreferences.getTradeTerm()])) {
                currentPrice = stats.getCurrentPriceFob();
                previousPrice = stats.getPreviousPriceFob();
                high = stats.getFobHigh();
                low = stats.getFobLow();
            }

            // Rates are keyed by date strings. The latest date's rate converts the current price,
            // the high and the low; the previous date's rate converts the previous price.
            Map<String, Double> rates = historicalExchangeRates.getRate(parentActivity, selectedCurrency);
            LogUtil.log("Rates : " + rates);
            String todaysKey = stats.getLatestDate();
            String yesterdaysKey = stats.getPreviousDate();

            LogUtil.log("Today's key : " + todaysKey);
            LogUtil.log("Yesterday's key : " + yesterdaysKey);

            Double currentExchangeRate = rates.get(todaysKey);
            Double previousExchangeRate = rates.get(yesterdaysKey);
            LogUtil.log("Today's rate : " + currentExchangeRate);
            LogUtil.log("Yesterday's rate : " + previousExchangeRate);

            // If either date has no rate, both rates become zero. The current price, previous
            // price, high, low and change then all show as 0, and the row gets the profit
            // background.
            if (currentExchangeRate == null || previousExchangeRate == null) {
                currentExchangeRate = 0D;
                previousExchangeRate = 0D;
            }

            currentPrice = currentPrice * currentExchangeRate;
            previousPrice = previousPrice * previousExchangeRate;
            high = high * currentExchangeRate;
            low = low * currentExchangeRate;

            String priceUnit = selectedCurrency;
            // The unit must contain a slash, because only the part after the first slash is kept
            // and joined to the currency label. For example, a unit of X/kg gives the currency
            // label followed by /kg.
            String unit = currentUnit.split("/")[1];
            priceUnit = priceUnit + "/" + unit;

            // Example: a current price of 100 at rate 7 gives 700, and a previous price of 98 at
            // rate 6.9 gives 676.2. The change is 23.8, rounded half-up to two places, and shows
            // as +23.8. The high and low are rounded to whole numbers, so 1234.5 shows as 1235.
            Double profitLoss = currentPrice - previousPrice;
            profitLoss = new BigDecimal(profitLoss).setScale(2, RoundingMode.HALF_UP).doubleValue();
            high = new BigDecimal(high).setScale(0, RoundingMode.HALF_UP).doubleValue();
            low = new BigDecimal(low).setScale(0, RoundingMode.HALF_UP).doubleValue();
            holder.tvName.setText(currentName);
            holder.tvHigh.setText(high.intValue() + "\n" + priceUnit);
            holder.tvLow.setText(low.intValue() + "\n" + priceUnit);
            if (profitLoss > 0) holder.tvProfitLoss.setText("+" + profitLoss);
            else holder.tvProfitLoss.setText(profitLoss.toString());

            // A change of exactly zero shows without a plus sign but uses the profit background.
            if (profitLoss >= 0) holder.wrapper.setBackgroundResource(R.drawable.background_profit);
            else holder.wrapper.setBackgroundResource(R.drawable.background_loss);
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        public Product getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position, so it follows whatever product is at that position
            // at the moment.
            return position;
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes from the shown list. When unfiltered, that is baseProducts as well.
            products.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps the two rows in the shown list. The order is saved only when the drag ends, in
            // onItemClear.
            Collections.swap(products, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements ViewHolderDragListeners, View.OnLongClickListener {
            public final View view;
            public final TextView tvName, tvHigh, tvLow, tvProfitLoss;
            public final RelativeLayout wrapper;
            public int position;

            public ViewHolder(View v) {
                super(v);
                view = v;
                tvName = (TextView) v.findViewById(R.id.tvProductName);
                tvHigh = (TextView) v.findViewById(R.id.tvHigh);
                tvLow = (TextView) v.findViewById(R.id.tvLow);
                tvProfitLoss = (TextView) v.findViewById(R.id.tvProfitLoss);
                // The row background set in onBindViewHolder goes on the parent layout of the
                // change text, not on the row view itself.
                wrapper = (RelativeLayout) tvProfitLoss.getParent();
                v.setOnLongClickListener(this);
            }

            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                // Runs when the drag ends, so the grey drag highlight is removed and the current
                // order is saved once, not at every move.
                itemView.setBackgroundColor(0);
                LogUtil.log("Item dropped");
                freezeItemPositions();
            }

            @Override
            public boolean onLongClick(View v) {
                LogUtil.log("Long Click");
                boolean started = false;
                // Reordering is only allowed while the list is not filtered
                if (baseProducts.size() != products.size()) {
                } else {
                    dragHelper.startDrag(this);
                    started = true;
                }
                return started;
            }
        }
    }

    private void freezeItemPositions() {
        // Stores the ids in the order the rows show now. sortBaseProducts applies this order on
        // the next load.
        List<Integer> order = new ArrayList<>();
        for(Product p : products) order.add(p.getId());
        productOrderingPreferences.setProductOrdering(order);
    }

    private void requestCredits() {
        Intent i = new Intent(parentActivity, DataInviteActivity.class);
        startActivity(i);

    }

    private void goHome() {
        Fragment landingPage = new LandingPageFragment();
        parentActivity.changePage(landingPage, 0);
    }
}
