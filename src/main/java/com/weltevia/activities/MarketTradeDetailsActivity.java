/*
 * Shows one market trade in detail. It reads a Trade from the launching intent, fetches the full
 * TradeDetails from the trades API on a new thread, and fills the views on the main thread in
 * renderView. The chat button subscribes to the trade on the server, makes sure the trade's
 * channel exists in the local database, posts a message to it, and then finishes with the channel
 * id as the result. The share menu action draws the root view into a bitmap, stores it in the
 * media store and opens a share chooser. tradeDetails stays null until the fetch delivers a value,
 * and the chat and quote code read it.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.HeaderRow;
import com.weltevia.holders.Quote;
import com.weltevia.holders.Row;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.TradesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.Trade;
import com.weltevia.network.response_models.TradeDetails;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.SingleChannelSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.utilities.CountriesProvider;
import com.weltevia.utilities.DateUtils;
import com.squareup.okhttp.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarketTradeDetailsActivity extends BaseActivity {

    /**
     * Intent extra keys for this screen; MARKET_TRADE must hold a serializable Trade, or onCreate
     * closes the screen at once.
     */
    public interface KEYS {
        String MARKET_TRADE = "MARKET_TRADE";
    }

    /**
     * Formats the validity deadline as day/month/two-digit year, 12-hour time with an AM/PM marker
     * and a zone offset; renderView upper-cases the result.
     */
    private SimpleDateFormat sdf;

    /**
     * The summary passed in by the caller; only its id and company name are used here, the rest
     * comes from tradeDetails.
     */
    private Trade trade;
    /**
     * Stays null until getTrade emits; renderView dereferences it without a check, so it must only
     * run from onNext.
     */
    private TradeDetails tradeDetails;

    private TextView tvValidityCounter, tvProduct, tvCompanyName, tvValidity;
    private Button btnChat;
    private TextView tvPosition;
    private TableLayout tagsWrapperTradeTerms;
    private View wrapperTradeTerms;
    private TableLayout tagsWrapperPackaging;
    private View wrapperPackaging;
    private TextView tvOrigin;
    private View wrapperOrigins;
    private TableLayout tagsWrapperShipmentDates;
    private View wrapperShipmentDates;
    private LinearLayout wrapperPorts;
    private LinearLayout wrapperQuantities;
    private LinearLayout wrapperRemarks;
    private LayoutInflater inflater;

    private TradesApi api;

    /**
     * Created lazily on the first share and reused for every later one.
     */
    private ProgressDialog pd;

    private User admin;

    /**
     * The layout's root view; shareTrade captures exactly this view, so whatever it contains is
     * what ends up in the shared image.
     */
    private View root;


    Context context;


    ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra there is nothing to load, so the screen finishes and returns before
        // setContentView; because of that return, no view fields are ever bound on that path.
        trade = (Trade) getIntent().getSerializableExtra(KEYS.MARKET_TRADE);
        if(trade == null) {
            finish();
            return;
        }

        // Runs before setContentView; it only touches the support action bar and needs trade to be
        // set for the title.
        setUpActionBar();
        setContentView(R.layout.activity_market_trade_details);

        RequestHelper helper = new RequestHelper(this);
        api = helper.getBuilder().create(TradesApi.class);

        // Looks up a local contact by a fixed phone number; getGeneratedQuote reads its FirstName
        // for any position that is not "buy".
        admin = DB.getContactByPhoneNumber(this, "+15550100000");

        sdf = new SimpleDateFormat("dd/MM/yy hh:mm a Z");

        inflater = getLayoutInflater();
        // initViews must come before getTradeDetails so the view fields are bound by the time the
        // response reaches renderView.
        initViews();
        getTradeDetails();
    }

    private void getTradeDetails() {
        // The request runs on a new thread and delivers on the main thread, so renderView may
        // touch views directly.
        api.getTrade(trade.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<TradeDetails>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(TradeDetails t) {
                        // Stored before rendering because the chat button and the quote builder
                        // read the field later.
                        tradeDetails = t;
                        renderView();
                    }
                });
    }

    /**
     * Fills every section from tradeDetails; each list section with no entries hides its wrapper
     * instead of showing an empty block.
     */
    private void renderView() {
        tvProduct.setText(tradeDetails.getProduct().getName());

        String validityStr = getString(R.string.trade_details_validity_counter);
        Date d = new Date();
        // The API gives the deadline in seconds, so it is scaled to milliseconds for Date.
        Date v = new Date(tradeDetails.getValidTillTs() * 1000L);

        // Whole days left, found by integer division by 86,400,000 ms, which truncates toward
        // zero: 36 hours left gives 1, and a deadline 12 hours past also gives 0 rather than -1.
        long numDays = (v.getTime() - d.getTime()) / (1000 * 60 * 60 * 24);
        // The string resource uses a bare "%" as the placeholder, replaced by the day count, e.g.
        // "%" with 3 becomes "3".
        validityStr = validityStr.replace("%", "" + numDays);
        tvValidityCounter.setText(validityStr);

        // Attached only once details have arrived, so taps before that do nothing and
        // showInterestInTrade never runs too early.
        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterestInTrade();
            }
        });

        tvPosition.setText(tradeDetails.getPosition().toUpperCase());
        // Buy styling is the default; only a case-insensitive "sell" switches to the sell tag
        // background and colour, so any other value is styled as buy.
        int bg = R.drawable.bg_buy_tag, txtColor = R.color.another_another_light_purple;
        if(tradeDetails.getPosition().equalsIgnoreCase("sell")) {
            bg = R.drawable.bg_sell_tag;
            txtColor = R.color.baseColorSecondary;
        }
        tvPosition.setTextColor(ContextCompat.getColor(this, txtColor));
        tvPosition.setBackgroundResource(bg);

        tvCompanyName.setText(tradeDetails.getCustomer().getCompany());
        tvValidity.setText(sdf.format(v).toUpperCase());

        List<String> tradeTags = tradeDetails.getTradeTerms();
        if(tradeTags.size() > 0)
            displayTags(tagsWrapperTradeTerms, tradeTags);
        else
            wrapperTradeTerms.setVisibility(View.GONE);

        List<String> packagingTypes = tradeDetails.getPackagingTypes();
        if(packagingTypes.size() > 0)
            displayTags(tagsWrapperPackaging, packagingTypes);
        else
            wrapperPackaging.setVisibility(View.GONE);

        CountriesProvider provider = new CountriesProvider();
        List<String> origins = tradeDetails.getOrigins(provider);
        // The one-argument displayTags overload writes origins as a comma-separated line into
        // tvOrigin rather than a tag table.
        if(origins.size() > 0)
            displayTags(origins);
        else
            wrapperOrigins.setVisibility(View.GONE);

        List<String> shipmentDates = tradeDetails.getShipmentDates();
        if(shipmentDates.size() > 0)
            displayTags(tagsWrapperShipmentDates, shipmentDates);
        else
            wrapperShipmentDates.setVisibility(View.GONE);

        List<String> ports = tradeDetails.getPorts();
        if(ports.size() > 0)
            displayDetailRows(wrapperPorts, getString(R.string.trade_details_label_port), ports);
        else
            wrapperPorts.setVisibility(View.GONE);

        List<String> quantities = tradeDetails.getQuantitiesFormatted();
        if(quantities.size() > 0)
            displayDetailRows(wrapperQuantities, getString(R.string.trade_details_label_quantity), quantities);
        else
            wrapperQuantities.setVisibility(View.GONE);

        List<String> remarks = tradeDetails.getRemarks();
        if(remarks.size() > 0)
            displayDetailRows(wrapperRemarks, getString(R.string.trade_details_label_remarks), remarks);
        else
            wrapperRemarks.setVisibility(View.GONE);
    }

    /**
     * Joins the origins with ", " between items and none after the last, e.g. ["A","B","C"] gives
     * "A, B, C"; an empty list would give an empty string, but renderView only calls this with
     * entries.
     */
    private void displayTags(List<String> origins) {
        int numOrigins = origins.size();
        String originString = "";
        for (int i = 0; i < numOrigins; i++) {
            originString += origins.get(i);
            if (i < numOrigins - 1)
                originString += ", ";
        }

        tvOrigin.setText(originString);
    }

    /**
     * Adds one inflated row per item, labelled with the label and a 1-based index, e.g. "Port"
     * with two ports gives "Port 1" and "Port 2".
     */
    private void displayDetailRows(LinearLayout parent, String label, List<String> items) {
        // Cleared first so a repeated render does not stack rows on top of old ones.
        parent.removeAllViews();

        View v;
        String l;
        String item;
        TextView tvLabel;
        TextView tvText;

        int numItems = items.size();
        for (int i = 0; i < numItems; i++) {
            l = label + " " + (i + 1);
            item = items.get(i);

            v = inflater.inflate(R.layout.inflatable_trade_detail_row, parent, false);
            tvLabel = (TextView) v.findViewById(R.id.tvLabel);
            tvText = (TextView) v.findViewById(R.id.tvText);
            tvLabel.setText(l);
            tvText.setText(item);
            parent.addView(v);
        }
    }

    /**
     * Lays items out three per TableRow, each item in one of the row's three tag views, which it
     * makes visible.
     */
    private void displayTags(TableLayout parent, List<String> items) {
        parent.removeAllViews();

        int position = 0;
        TableRow tableRow = null;
        TextView tvTag1, tvTag2, tvTag3;
        TextView tv;

        // Keeps every tag view from every inflated row, three per row, so the running position
        // indexes straight into it: position 3 is the first tag of the second row.
        List<TextView> tags = new ArrayList<>();
        for (String item : items) {

            // A new row is inflated for the first item and for each item after a row has been
            // filled and added.
            if (tableRow == null) {
                tableRow = (TableRow) inflater.inflate(R.layout.inflatable_tr_tags, parent, false);

                tvTag1 =(TextView) tableRow.findViewById(R.id.tvTag1);
                tvTag2 =(TextView) tableRow.findViewById(R.id.tvTag2);
                tvTag3 =(TextView) tableRow.findViewById(R.id.tvTag3);


                tags.add(tvTag1);
                tags.add(tvTag2);
                tags.add(tvTag3);
            }
            tv = tags.get(position);
            tv.setText(item);
            tv.setVisibility(View.VISIBLE);


            position++;
            // After every third item the full row is attached and cleared, so the next item starts
            // a new row.
            if(position % 3 == 0) {
                parent.addView(tableRow);
                tableRow = null;
            }
        }

        // Attaches the last partly filled row; with 7 items, rows of 3 and 3 are added in the loop
        // and a row holding only item 7 is added here, its other two tag views left as inflated.
        if(tableRow != null)
            parent.addView(tableRow);
    }

    /**
     * Binds all view fields; the ids must exist in activity_market_trade_details or the casts and
     * later calls fail.
     */
    private void initViews() {
        root = findViewById(R.id.root);
        btnChat = (Button) findViewById(R.id.btnChat);
        tvValidityCounter = (TextView) findViewById(R.id.tvValidityCounter);
        tvProduct = (TextView) findViewById(R.id.tvProduct);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        tvCompanyName = (TextView) findViewById(R.id.tvCompanyName);
        tvValidity = (TextView) findViewById(R.id.tvValidity);
        tagsWrapperTradeTerms = (TableLayout) findViewById(R.id.tagsWrapperTradeTerms);
        wrapperTradeTerms = findViewById(R.id.wrapperTradeTerms);
        tagsWrapperPackaging = (TableLayout) findViewById(R.id.tagsWrapperPackaging);
        wrapperPackaging = findViewById(R.id.wrapperPackaging);
        tvOrigin = (TextView) findViewById(R.id.tvOrigin);
        wrapperOrigins = findViewById(R.id.wrapperOrigins);
        tagsWrapperShipmentDates = (TableLayout) findViewById(R.id.tagsWrapperShipmentDates);
        wrapperShipmentDates = findViewById(R.id.wrapperShipmentDates);
        wrapperPorts = (LinearLayout) findViewById(R.id.wrapperPorts);
        wrapperQuantities = (LinearLayout) findViewById(R.id.wrapperQuantities);
        wrapperRemarks = (LinearLayout) findViewById(R.id.wrapperRemarks);
    }

    /**
     * Runs only after details arrived; a tap before that is ignored.
     */
    private void showInterestInTrade() {
        if(tradeDetails != null ) {
           // Tells the server about interest in the trade on its channel; local channel handling
           // only starts once that call emits a response.
           api.subscribeToTrade(tradeDetails.getChannelId(), tradeDetails.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new MObserver<Response>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Response response) {
                            // If the channel is already stored locally, the message can be sent at
                            // once; otherwise a sync is started first.
                            Channel tradersChannel = DB.getChannelById(MarketTradeDetailsActivity.this, tradeDetails.getChannelId());
                            if(tradersChannel == null) {
                                Intent i = new Intent(MarketTradeDetailsActivity.this, SingleChannelSyncStarterReceiver.class);
                                i.putExtra("CHANNEL_ID", tradeDetails.getChannelId());
                                // The local receiver is registered before the sync broadcast is
                                // sent, so a completion announced with this action right away is
                                // not missed.
                                LocalBroadcastManager.getInstance(MarketTradeDetailsActivity.this).registerReceiver(channelUpdateReceiver, new IntentFilter("com.weltevia.ACTION_CHANNELS_SYNCED"));
                                // A normal broadcast aimed explicitly at
                                // SingleChannelSyncStarterReceiver, carrying the channel id it
                                // should sync.
                                sendBroadcast(i);
                            } else
                                sendMessagesToChannel();
                        }
                    });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_self_profile_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * One-shot listener for the sync-finished action; it unregisters itself first so a later
     * broadcast cannot send the subscribe message twice.
     */
    BroadcastReceiver channelUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MarketTradeDetailsActivity.this).unregisterReceiver(channelUpdateReceiver);
            sendMessagesToChannel();
        }
    };

    /**
     * Posts the subscribe message through the app's XMPP service; a failure is only printed, and
     * the screen still returns RESULT_OK with the channel id and finishes.
     */
    private void sendMessagesToChannel() {
        try {
            app.getXmppService().sendChannelMessage(getString(R.string.trade_details_subscribe_message), tradeDetails.getChannelId(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_KEY_CHANNEL_ID", tradeDetails.getChannelId()));
        finish();
    }

    /**
     * Builds a text quote from tradeDetails; the header names the customer's company for a "buy"
     * position and the admin contact's first name otherwise, stamped with the current time in
     * seconds.
     */
    private String getGeneratedQuote() {
        Quote quote = new Quote();

        if (tradeDetails.getPosition().equalsIgnoreCase("buy"))
            quote.addRow(new HeaderRow(getString(R.string.quote_template_item_title), getString(R.string.market_buy_list_enquiry_button_text), tradeDetails.getCustomer().getCompany(), "", System.currentTimeMillis() / 1000));
        else
            quote.addRow(new HeaderRow(getString(R.string.quote_template_item_title), getString(R.string.market_sell_spec_button_text), admin.FirstName, "", System.currentTimeMillis() / 1000));

        quote.addRow(new Row("Product Name", tradeDetails.getProduct().getName()));

        List<String> trades = tradeDetails.getTradeTerms();
        int numItems = trades.size();
        // Trade terms, packaging and shipment dates are joined with a bare "," between items,
        // unlike the ", " used on screen.
        String tradeStr = "";
        for (int i = 0; i < numItems; i++) {
            String detail = trades.get(i);
            tradeStr += detail;

            if (i < numItems - 1)
                tradeStr += ",";
        }

        quote.addRow(new Row("Trade Term", tradeStr));

        List<String> ports = tradeDetails.getPorts();
        numItems = ports.size();
        String detail;
        for (int i = 0; i < numItems; i++) {
            detail = ports.get(i);

            // Ports, quantities and remarks each get their own numbered row, starting at 1.
            quote.addRow(new Row("Port " + (i + 1), detail));
        }

        List<String> quantities = tradeDetails.getQuantitiesFormatted();
        numItems = quantities.size();
        for (int i = 0; i < numItems; i++) {
            detail = quantities.get(i);

            quote.addRow(new Row("Quantity " + (i + 1), detail));
        }

        List<String> packaging = tradeDetails.getPackagingTypes();
        numItems = packaging.size();
        String packagingStr = "";
        for (int i = 0; i < numItems; i++) {
            detail = packaging.get(i);

            packagingStr += detail;
            if(i < numItems - 1)
                packagingStr += ",";
        }

        quote.addRow(new Row("Packing", packagingStr));

        List<String> remarks = tradeDetails.getRemarks();
        numItems = remarks.size();
        for (int i = 0; i < numItems; i++) {
            detail = remarks.get(i);

            quote.addRow(new Row("Remarks " + (i + 1), detail));
        }

        List<String> origins = tradeDetails.getOrigins(new CountriesProvider());
        numItems = origins.size();
        // Origins are appended one after another into a single string.
        String originString = "";
        for (int i = 0; i < numItems; i++) {
            detail = origins.get(i);

            originString += detail;

        }
        quote.addRow(new Row("Origin ", originString));

        List<String> shipmentDates = tradeDetails.getShipmentDates();
        numItems = shipmentDates.size();
        String shipmentDate = "";
        for (int i = 0; i < numItems; i++) {
            detail = shipmentDates.get(i);
            shipmentDate += detail;

            if (i < numItems - 1)
                shipmentDate += ",";
        }
        quote.addRow(new Row("Shipment Date", shipmentDate));

        return quote.getQuote();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled items still fall through to the super call for the return value.
        switch (item.getItemId()) {
            case R.id.action_share:
                initiateShareTrade();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the wait dialog on the UI thread, then runs shareTrade on a new thread so saving the
     * image does not block the UI.
     */
    private void initiateShareTrade() {
        if (pd == null)
            pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.dialog_message_please_wait));
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                shareTrade();
            }
        }
        ).


                start();
    }


    /**
     * Runs off the UI thread; any exception on the way, including a failed capture or image
     * insert, is turned into the "Failed" toast.
     */
    private void shareTrade() {

        boolean error = false;
        try {
            // Drawing a view must happen on the UI thread, so the capture is wrapped in a
            // FutureTask, posted there, and get() blocks this worker thread until the bitmap is
            // ready.
            FutureTask<Bitmap> capture = new FutureTask<>(new Callable<Bitmap>() {
                @Override
                public Bitmap call() {
                    return getBitmapFromView(root);
                }
            });
            runOnUiThread(capture);
            Bitmap bitmap = capture.get();

            // Saves the capture to the shared image store under a timestamp-based title and
            // returns a content URI string for it.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, DateUtils.getFileNameStamp(), null);
            Uri screenshotUri = Uri.parse(path);
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));/* receiver email address */
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Trade from " + new UserPreferences(getApplicationContext()).getFullName());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.social_email));
            emailIntent.setType("image/png");
            // Wrapped in a chooser so the user can pick any app that accepts an image send.
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_title))); //to share using other apps

        } catch (Exception e) {
            error = true;
        } finally {
            // The finally block always runs, so the dialog is dismissed on success and failure
            // alike, on the UI thread as the view system requires.
            final int finalError = error ? 1 : 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (finalError != 0)
                        Toast.makeText(MarketTradeDetailsActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                }
            });
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, with its background or plain
     * white behind it. A view not yet laid out has zero width or height, and Bitmap.createBitmap
     * rejects that with an IllegalArgumentException, which shareTrade reports as "Failed".
     */
    public Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Enables the up arrow, handled as finish in onOptionsItemSelected, and titles the bar with
     * the trade's company; nothing is set when the theme provides no action bar.
     */
    private  void setUpActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(trade.getCompany());

        }
    }
}
