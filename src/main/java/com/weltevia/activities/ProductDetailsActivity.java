/*
 * Shows one product passed in through the launching intent: its name, description, a price range
 * and day-over-day change converted into the user's currency, a line chart of recent daily prices,
 * and an optional document to download. onCreate fills the static views from the product's
 * embedded stats, then getPricesAndShowGraph fetches prices for the chosen window and historical
 * exchange rates from the first returned price date onward. getGraphSeries turns them into a
 * padded daily series drawn in the chart. The fields prices, rates, cal and animOrder carry data
 * between the request chain, the series builder and priceChangeObserver. A document tap checks
 * storage permission, then opens a saved copy or enqueues a download that the broadcast receiver
 * opens on success.
 */
package com.weltevia.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.animation.Animation;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ExchangeRateApi;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.HistoricalExchangeRateResponse;
import com.weltevia.network.response_models.HistoricalExchangeRates;
import com.weltevia.network.response_models.Price;
import com.weltevia.network.response_models.PricesData;
import com.weltevia.network.response_models.Product;
import com.weltevia.network.response_models.Stats;
import com.weltevia.preferences.SubscriptionPreferences;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.FileSizeUtil;
import com.weltevia.utilities.FileSystemManager;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProductDetailsActivity extends BaseActivity {

    ActionBar actionBar;

    /**
     * Number of daily points in the chart and the length of the price window in days; starts at
     * 14, and the interval buttons set it to 7, 14 or 30.
     */
    private int valuesDisplayed = 14;
    @SuppressWarnings("unchecked")
    private List<Price> prices = new ArrayList<>();
    @SuppressWarnings("unchecked")
    int[] animOrder;

    Product product;
    private ProductsApi productsApi;
    private ExchangeRateApi exchangeRateApi;

    private SubscriptionPreferences subscriptionPreferences;
    private DownloadManager dm;

    /**
     * These three arrays are indexed by the positions stored in subscriptionPreferences, so their
     * order must match the settings screen that saved those positions.
     */
    private String[] currencies;
    private String[] tradeTerms;
    private String[] regions;

    private String selectedCurrency;
    /**
     * Destination of the product document, set in downloadFile and read again by the receiver once
     * the download completes.
     */
    private File file;

    /**
     * Set on the main thread inside the request chain just before getGraphSeries runs, which reads
     * it for the per-day conversion rates.
     */
    private HistoricalExchangeRates rates;

    TextView tvProductName, tvTradeTerm, tvProductPrice, tvProductUnit,
            tvPriceChange, tvSuppliers, tvInterval1Week, tvInterval2Week, tvInterval1Month;

    TextView tvProductDescription;

    TextView tvFileName;
    TextView tvFileSize;

    ImageView ivImageFileType;

    View wrapperFile;

    LineChartView chart;
    private LineSet dataSet;

    private static final String LANG_CN = "zh";

    private String lang;
    private String downloadUrl, documentName;

    private Stats stats;

    /**
     * True from the start of a chart request until the chart animation ends or the request fails;
     * the interval buttons refuse to reload while it is set.
     */
    boolean graphLoading = false;

    private RelativeLayout emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtil.logPageOpened("Product_Details_Page");

        setContentView(R.layout.activity_product_details);

        emptyLayout = findViewById(R.id.graphEmptyView);

        tvProductName = findViewById(R.id.tvProductName);
        tvTradeTerm = findViewById(R.id.tvTradeTerm);
        tvProductPrice = findViewById(R.id.tvProductPrice);
        tvProductUnit = findViewById(R.id.tvProductUnit);
        tvPriceChange = findViewById(R.id.tvPriceChange);
        tvSuppliers = findViewById(R.id.tvSuppliers);
        tvInterval1Week = findViewById(R.id.tvInterval1Week);
        tvInterval2Week = findViewById(R.id.tvInterval2Week);
        tvInterval1Month = findViewById(R.id.tvInterval1Month);
        tvProductDescription = findViewById(R.id.tvProductDescription);

        tvFileName = findViewById(R.id.tvFileName);
        tvFileSize = findViewById(R.id.tvFileSize);
        ivImageFileType = findViewById(R.id.ivImageFileType);
        wrapperFile = findViewById(R.id.wrapperFile);

        // A missing product ends the activity at once, and the return keeps the rest of setup from
        // reading product fields.
        product = (Product) getIntent().getSerializableExtra(KEYS.PRODUCT);
        if (product == null) {
            finish();
            return;
        } else {
            // The stats supply the latest and previous dates plus current, previous, high and low
            // prices (CIF and FOB) used by displayProductData.
            stats = product.getPricesResponse().getStats();
        }

        lang = Locale.getDefault().getLanguage();

        subscriptionPreferences = new SubscriptionPreferences(this);
        productsApi = new RequestHelper(this).getBuilder().create(ProductsApi.class);
        exchangeRateApi = new RequestHelper(this).getBuilder().create(ExchangeRateApi.class);

        currencies = getResources().getStringArray(R.array.data_settings_currencies);
        tradeTerms = getResources().getStringArray(R.array.data_settings_trade_terms);
        regions = getResources().getStringArray(R.array.data_settings_regions);

        // The stored currency index picks the currency code shown in front of the unit, for
        // example a code followed by "/ton".
        selectedCurrency = currencies[subscriptionPreferences.getCurrency()];

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The default locale's language code decides between the Chinese and default product
            // fields here and in displayProductData.
            if (lang.equalsIgnoreCase(LANG_CN)) {
                actionBar.setTitle(product.getNameCn());
            } else {
                actionBar.setTitle(product.getName());
            }
        }

        // Each interval button follows the same steps: a toast while a chart is loading, nothing
        // if its interval is already selected, otherwise it stores the new day count, bolds its
        // label and reloads the chart.
        tvInterval1Week.setOnClickListener(v -> {

            if (graphLoading) {
                Toast.makeText(ProductDetailsActivity.this,
                        getString(R.string.dialog_message_please_wait), Toast.LENGTH_SHORT).show();
                return;
            }

            if (valuesDisplayed == 7) {
                return;
            }

            valuesDisplayed = 7;
            setIntervalSelection();
            getPricesAndShowGraph();
        });
        tvInterval2Week.setOnClickListener(v -> {

            if (graphLoading) {
                Toast.makeText(ProductDetailsActivity.this,
                        getString(R.string.dialog_message_please_wait), Toast.LENGTH_SHORT).show();
                return;
            }

            if (valuesDisplayed == 14) {
                return;
            }

            valuesDisplayed = 14;
            setIntervalSelection();
            getPricesAndShowGraph();
        });
        tvInterval1Month.setOnClickListener(v -> {

            if (graphLoading) {
                Toast.makeText(ProductDetailsActivity.this,
                        getString(R.string.dialog_message_please_wait), Toast.LENGTH_SHORT).show();
                return;
            }

            if (valuesDisplayed == 30) {
                return;
            }

            valuesDisplayed = 30;
            setIntervalSelection();
            getPricesAndShowGraph();
        });

        // The chart must be found before getPricesAndShowGraph, which resets it straight away.
        chart = findViewById(R.id.line_chart);

        displayProductData();

        getPricesAndShowGraph();
    }

    private Calendar cal;

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so a download that finishes while
        // the activity is paused is not picked up by this receiver.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        logPage("data-page/" + product.getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Fills the header views from the product and its stats without any network call. If the FOB
     * trade term is selected, the FOB figures replace the default ones. The current price, high
     * and low are multiplied by the rate for the latest date, and the previous price by the rate
     * for the previous date. For example low 100, high 120 and a rate of 7.0 show "700-840";
     * current 101 and previous 100 at that rate give a change of +7.0.
     */
    private void displayProductData() {

        String currentUnit;

        if (lang.equalsIgnoreCase(LANG_CN)) {
            tvProductName.setText(product.getNameCn());
            tvProductDescription.setText(product.getDescriptionCn());
            documentName = product.getDocumentNameCn();
            currentUnit = product.getUnitCn();
            downloadUrl = product.getDocumentUrlCn();
            tvFileSize.setText(FileSizeUtil.formatSize(product.getDocumentSizeCn()));
        } else {
            tvProductName.setText(product.getName());
            tvProductDescription.setText(product.getDescription());
            documentName = product.getDocumentName();
            currentUnit = product.getUnit();
            downloadUrl = product.getDocumentUrl();
            tvFileSize.setText(FileSizeUtil.formatSize(product.getDocumentSize()));
        }

        // The exchange-rate map comes with the product and is keyed by the same date strings that
        // stats reports for its latest and previous days.
        Map<String, Double> rates = product.getHistoricalExchangeRate();
        String todaysKey = stats.getLatestDate();
        String yesterdaysKey = stats.getPreviousDate();

        Double currentExchangeRate = rates.get(todaysKey);
        Double previousExchangeRate = rates.get(yesterdaysKey);

        Double currentPrice = stats.getCurrentPrice();
        Double previousPrice = stats.getPreviousPrice();

        Double high = stats.getHigh();
        Double low = stats.getLow();

        if (getString(R.string.data_settings_trade_term_item_fob).equalsIgnoreCase(
                tradeTerms[subscriptionPreferences.getTradeTerm()])) {
            currentPrice = stats.getCurrentPriceFob();
            previousPrice = stats.getPreviousPriceFob();
            high = stats.getFobHigh();
            low = stats.getFobLow();
        }

        currentPrice = currentPrice * currentExchangeRate;
        previousPrice = previousPrice * previousExchangeRate;
        high = high * currentExchangeRate;
        low = low * currentExchangeRate;

        String priceUnit = selectedCurrency;

        // The unit text must contain a slash; only the part after the first slash is kept, so
        // "USD/ton" yields "ton".
        String unit = currentUnit.split("/")[1];
        priceUnit += "/" + unit;

        String tradeTerm = tradeTerms[subscriptionPreferences.getTradeTerm()]
                + " " + regions[subscriptionPreferences.getRegion()];

        // intValue truncates toward zero, so a converted high of 839.9 shows as 839.
        tvProductPrice.setText(low.intValue() + "-" +
                high.intValue());

        tvProductUnit.setText(priceUnit);
        tvTradeTerm.setText(tradeTerm);

        Double priceChange = currentPrice - previousPrice;

        // Round to 2 decimal points
        priceChange = new BigDecimal(priceChange).setScale(2, RoundingMode.HALF_UP).doubleValue();

        // Only a positive change gets a "+" prefix, and only a negative one switches to the loss
        // background; for example -3.456 rounds to -3.46 and shows as "-3.46", while zero shows as
        // "0.0".
        if (priceChange > 0) {
            tvPriceChange.setText("+" + priceChange);
        } else {
            tvPriceChange.setText(priceChange.toString());
        }

        if (priceChange < 0) {
            tvPriceChange.setBackgroundResource(R.drawable.background_loss);
        }

        // Without a document name the file area is hidden; otherwise the name is shown underlined
        // through HTML and a tap starts downloadFile.
        if (documentName == null) {
            wrapperFile.setVisibility(View.GONE);
        } else {
            tvFileName.setText(Html.fromHtml("<u>" + documentName + "</u>"));
            wrapperFile.setOnClickListener(v -> downloadFile());
        }

        setIntervalSelection();
    }

    /**
     * Clears all three labels and then bolds the one for valuesDisplayed; any value other than 14
     * or 30 bolds the one-week label.
     */
    private void setIntervalSelection() {
        tvInterval1Week.setTypeface(null, Typeface.NORMAL);
        tvInterval2Week.setTypeface(null, Typeface.NORMAL);
        tvInterval1Month.setTypeface(null, Typeface.NORMAL);
        switch (valuesDisplayed) {
            case 14:
                tvInterval2Week.setTypeface(null, Typeface.BOLD);
                break;
            case 30:
                tvInterval1Month.setTypeface(null, Typeface.BOLD);
                break;
            default:
                tvInterval1Week.setTypeface(null, Typeface.BOLD);
                break;
        }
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
     * Receives the outcome of the price, rate and series chain. An error always clears
     * graphLoading. If the base onError returns true the method stops there. Otherwise the
     * INSUFFICIENT_DATA error raised by getGraphSeries for an empty price list swaps the chart for
     * the empty view. A successful result shows the chart and animates it, and graphLoading stays
     * true until the animation's end action runs.
     */
    MObserver priceChangeObserver = new MObserver<View>() {

        @Override
        public void onError(Throwable e) {

            graphLoading = false;

            if (super.onError(e, ProductDetailsActivity.this)) {
                return;
            }

            ThrowableExtension.printStackTrace(e);

            if (e.getMessage().equalsIgnoreCase("INSUFFICIENT_DATA")) {
                toggleGraphVisibility(false);
            }
        }

        @Override
        public void onNext(View aVoid) {

            toggleGraphVisibility(true);

            Animation anim = new Animation();
            anim.setOverlap(0.5f, animOrder);
            anim.setEndAction(() -> graphLoading = false);
            chart.show(anim);
        }
    };

    /**
     * Works out the start of the window in epoch seconds and keeps it in cal as day zero for
     * getGraphSeries. After the DateUtils boundary time the window reaches back valuesDisplayed -
     * 1 days, otherwise valuesDisplayed days. For 14 that is 13 * 86400 = 1,123,200 or 14 * 86400
     * = 1,209,600 seconds; the largest case, 30 days, is 2,592,000 and fits in an int.
     */
    private void getPricesAndShowGraph() {

        graphLoading = true;
        chart.reset();

        cal = Calendar.getInstance();
        long seconds;

        Date d = new Date();
        cal.setTime(d);

        seconds = cal.getTimeInMillis() / 1000;

        long delta;
        if (DateUtils.isAfterBoundaryTime(d)) {
            delta = (valuesDisplayed - 1) * 24 * 60 * 60;
        } else {
            delta = valuesDisplayed * 24 * 60 * 60;
        }
        seconds -= delta;

        cal.setTimeInMillis(seconds * 1000);

        //noinspection unchecked
        productsApi.getProductPrices(product.getId(), seconds)
                .subscribeOn(Schedulers.newThread())
                .flatMap((PricesData pricesData) -> {

                    // Runs on a new thread: the raw prices are stored, and exchange rates are
                    // requested from the first price's date, or from now when the list is empty,
                    // converted to seconds.
                    prices = pricesData.getPrices();

                    Date from = new Date();
                    if (prices.size() > 0) {
                        from = prices.get(0).getDate();
                    }

                    return exchangeRateApi.getHistoricalExchangeRates(from.getTime() / 1000);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((HistoricalExchangeRateResponse historicalExchangeRateResponse) -> {

                    // observeOn puts this step on the main thread, so getGraphSeries can configure
                    // the chart view directly.
                    rates = historicalExchangeRateResponse.getRates();

                    return getGraphSeries();
                })
                .subscribe(priceChangeObserver);
    }


    /**
     * Builds a series with one point per day. The first raw price is kept as it is. For each later
     * day mCal advances one day from the window start, jIndex moves to the next raw price at most
     * once per day when that price falls on or before the day, and a copy of the current price is
     * stamped with the day's date. For example, raw prices on day 0 and day 2 with 4 points give
     * day 0, day 0's value on day 1, day 2's value on day 2, and day 2's value again on day 3.
     */
    private Observable<View> getGraphSeries() {

        //noinspection ResourceType
        return Observable.create(subscriber -> {

            // An empty list is reported as an error rather than an empty chart;
            // priceChangeObserver matches this exact message to show the empty view.
            if (prices.size() == 0) {

                subscriber.onError(new Throwable("INSUFFICIENT_DATA"));
                subscriber.onCompleted();

                return;
            }

            List<Price> mPrices = new ArrayList<>();
            mPrices.add(prices.get(0));
            int jIndex = 0;

            Calendar mCal = Calendar.getInstance();
            mCal.setTimeInMillis(cal.getTimeInMillis());

            for (int i = 1; i < valuesDisplayed; i++) {

                mCal.add(Calendar.DATE, 1);

                if (jIndex < prices.size() - 1) {
                    if (DateUtils.isSameDayOrBefore(prices.get(jIndex + 1).getDate(), new Date(mCal.getTimeInMillis()))) {
                        jIndex++;
                    }
                }

                Price currentPrice = new Price(prices.get(jIndex));
                currentPrice.setDate(new Date(mCal.getTimeInMillis()));
                mPrices.add(currentPrice);
            }

            prices = mPrices;

            dataSet = new LineSet();

            // Up to seven evenly spaced points get a date label and the rest get an empty one.
            // Labels go at round(k * mod). With 14 points mod = 13 / 6 ≈ 2.17, so labels fall at
            // indices 0, 2, 4, 7, 9, 11 and 13, since 6.5 rounds up to 7.
            float mod = (prices.size() - 1) / (6.0f);
            int currentLabelIndex, labelHead = 0;

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");

            Double min = 0.0;
            Double max = 0.0;
            String label, key;

            int iLim = prices.size();
            Double currentValue;

            // Currency
            Map<String, Double> rate = rates.getRate(this, currencies[subscriptionPreferences.getCurrency()]);

            animOrder = new int[iLim];
            // Starts at 1.0 and carries forward the last rate found, so a day missing from the map
            // reuses the previous day's rate, and an empty map leaves values unconverted.
            Double exchangeRate = 1.0;

            for (int i = 0; i < iLim; i++) {

                animOrder[i] = i;
                label = "";

                currentLabelIndex = Math.round(labelHead * mod);

                if (i == currentLabelIndex) {

                    Date d = prices.get(i).getDate();

                    if (d != null) {
                        label = sdf.format(d);
                    }

                    labelHead++;
                }

                // The key uses the same DateUtils formatting as the keys of the rate map, so
                // lookups match by calendar day.
                key = DateUtils.getDateNumericalYMD(prices.get(i).getDate());
                currentValue = prices.get(i).getValue();

                // The trade-term check is repeated for every point so that the FOB value replaces
                // the default value when FOB is selected.
                if (getString(R.string.data_settings_trade_term_item_fob).equalsIgnoreCase(
                        tradeTerms[subscriptionPreferences.getTradeTerm()])) {
                    currentValue = prices.get(i).getFobValue();
                }

                if (rate.size() > 0) {
                    Double tempRate = rate.get(key);
                    if (tempRate != null) {
                        exchangeRate = tempRate;
                    }
                }

                currentValue = currentValue * exchangeRate;

                // The first point seeds min and max and later points widen them; both are in the
                // converted currency and feed the axis borders below.
                if (i == 0) {
                    min = currentValue;
                    max = currentValue;
                } else {
                    if (currentValue < min) {
                        min = currentValue;
                    }
                    if (currentValue > max) {
                        max = currentValue;
                    }
                }

                dataSet.addPoint(label, currentValue.floatValue());
            }

            dataSet.setThickness(Tools.fromDpToPx(1f));

            int[] colors = {ContextCompat.getColor(this, R.color.graphCoverTintStartColor),
                    ContextCompat.getColor(this, R.color.graphCoverTintEndColor)};

            dataSet.setGradientFill(colors, new float[]{0f, 1f});

            dataSet.setDotsColor(ContextCompat.getColor(this, R.color.graphLineColor));
            dataSet.setDotsRadius(Tools.fromDpToPx(3.5f));

            Paint gridPaint = new Paint();
            gridPaint.setColor(ContextCompat.getColor(this, R.color.graphGridColor));
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setAntiAlias(true);
            gridPaint.setStrokeWidth(Tools.fromDpToPx(0.75f));

            chart.setXAxis(false);
            chart.setYAxis(false);
            chart.setLabelsColor(ContextCompat.getColor(this, R.color.graphTextColor));
            chart.setGrid(ChartView.GridType.FULL, 5, 6, gridPaint);
            chart.addData(dataSet);
            chart.setTypeface(Typeface.SANS_SERIF);

            // The value range is padded by 10% on each side, with at least 10, and then split into
            // five whole-number steps for the five grid rows. For min 700 and max 840 the padding
            // is 14, so max becomes 854, borderMin 686 and the interval (854 - 686) / 5 = 33.
            // borderMax is then rebuilt as 686 + 165 = 851.
            Double variation = (max - min) * 0.1;

            if (variation < 10) {
                variation = 10.0;
            }

            max += variation;
            int borderMin = Double.valueOf(min - variation).intValue();

            int interval = (max.intValue() - borderMin) / 5;
            int borderMax = (borderMin + (interval * 5));

            chart.setAxisBorderValues(borderMin, borderMax, interval);

            // The emitted View carries no data; it only signals priceChangeObserver that the chart
            // is ready to show.
            subscriber.onNext(new View(ProductDetailsActivity.this));
            subscriber.onCompleted();
        });
    }

    /**
     * Shows either the chart or the empty placeholder, never both.
     */
    private void toggleGraphVisibility(boolean valid) {
        if (valid) {
            chart.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            chart.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Id returned by DownloadManager for the latest enqueued document; the receiver looks up the
     * status by this id.
     */
    private long enqueue;

    /**
     * Without storage permission it asks for it and returns; a grant reaches
     * onRequestPermissionsResult, which calls this method again. With a URL, a copy already saved
     * under the quotes directory by the document's name is opened directly; otherwise the PDF is
     * downloaded to that path.
     */
    private void downloadFile() {

        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissionsSafely(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }

        if (downloadUrl != null) {

            file = new File(FileSystemManager.getQuotesDirectoryPath(), documentName);

            if (file.exists()) {

                FileSystemManager.openPdfFile(file, this);

            } else {
                dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setMimeType("application/pdf");
                request.setTitle(documentName);
                request.setDestinationUri(Uri.fromFile(file));
                enqueue = dm.enqueue(request);
            }
        }
    }

    /**
     * On a completion broadcast it looks up the status of the download stored in enqueue and opens
     * the file only when that status is successful. Any exception while doing so, including a
     * missing download manager before any download was started, shows a failure toast.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String action = intent.getAction();

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    try {
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                FileSystemManager.openPdfFile(file, ProductDetailsActivity.this);
                            }
                        }
                    } finally {
                        // The cursor is closed in finally so it is released even if reading the
                        // status throws.
                        c.close();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(ProductDetailsActivity.this, "Failed to open pdf.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Request code shared by downloadFile and the retry button in showRationale, so both
     * permission requests come back through the same branch.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 21;

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles each permission in the result in turn. A denial with no rationale to show leads
        // to a dialog offering the app settings screen. A denial of storage with a rationale opens
        // showRationale. A grant of storage retries downloadFile.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            int len = permissions.length;
            for (int i = 0; i < len; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    boolean showRationale = shouldShowRequestPermissionRationale(permission);
                    if (!showRationale) {
                        // user denied flagging NEVER ASK AGAIN,
                        // so direct to the app settings

                        new AlertDialog.Builder(this, R.style.YearMonthPicker)
                                .setTitle(getString(R.string.enable_access_in_app_settings))
                                .setMessage(getString(R.string.permission_app_setting_explain))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.not_now), (dialog1, wich) -> {
                                    dialog1.dismiss();
                                })
                                .setPositiveButton(R.string.go_to_app_settings, (dialog1, wich) -> {
                                    dialog1.dismiss();
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);

                                    // Request code under which the settings screen reports back
                                    // through onActivityResult.
                                    final int APP_PERMISSION_SETTINGS = 122;
                                    startActivityForResult(intent, APP_PERMISSION_SETTINGS);
                                })
                                .show();
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                        showRationale(permission, R.string.storage_permission_denied_explain);
                    }
                } else {

                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                        downloadFile();
                }
            }
        }
    }

    /**
     * Explains the denial; the retry button re-requests the same permission under
     * REQUEST_WRITE_EXTERNAL_STORAGE, so its result returns to onRequestPermissionsResult, while
     * the other button only closes the dialog.
     */
    private void showRationale(final String permission, int message) {

        new AlertDialog.Builder(this, R.style.YearMonthPicker)
                .setTitle(getString(R.string.permission_denied))
                .setMessage(getString(message))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.im_sure), (dialog, wich) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(getString(R.string.retry), (dialog, wich) -> {
                    requestPermissionsSafely(new String[]{permission}, REQUEST_WRITE_EXTERNAL_STORAGE);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Intent extra names; callers must put a Serializable Product under PRODUCT, or onCreate
     * finishes the activity.
     */
    public interface KEYS {
        String PRODUCT = "PRODUCT";
    }
}
