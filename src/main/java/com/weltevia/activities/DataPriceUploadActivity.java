/*
 * Lets the user edit a received price quote as a table of key/value rows, then save it locally,
 * send it back over the app's chat service, or upload it to the admin price API. onCreate takes
 * the PriceQuote from the intent and fills the table from its stored JSON. generateQuoteJson reads
 * the table back into the same JSON shape, and every save, send and upload goes through it.
 * submitForm picks one of three upload paths by the quote's sequence id; each path turns rows into
 * request items paired with consecutive entries of productIds, and a successful upload saves the
 * quote and closes the screen.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.Quote;
import com.weltevia.holders.Row;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AdminPriceDataApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.AdminDataPriceExworks;
import com.weltevia.network.request.AdminDataPriceFob;
import com.weltevia.network.request.ExWorksRequest;
import com.weltevia.network.request.FobRequest;
import com.weltevia.network.request.ProductDescription;
import com.weltevia.network.request.ProductDescriptionRequest;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.admin.PriceQuote;
import com.weltevia.utilities.DateUtils;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DataPriceUploadActivity extends BaseActivity {

    /**
     * The quote being edited, handed in under KEYS.QUOTE; its sender id, title and sequence id
     * drive the header and the upload choice, and it is written back to the DB on save.
     */
    private PriceQuote pq;

    /**
     * Quote rows sit at even child indexes with divider views between them; generateQuoteJson and
     * the row-click setup in onCreate both rely on that layout.
     */
    TableLayout wrapper;
    TextView formName;
    TextView formUserName;
    TextView formDate;

    TextView formUserCompany;

    UserPreferences pm;

    View form;

    private AlertDialog alertDialog;

    private ActionBar actionBar;
    AdminPriceDataApi adminPriceDataApi;
    /**
     * Raw quote JSON as stored when the screen opened; it is null for a quote last saved with
     * every value empty.
     */
    String existingQuote;
    /**
     * Shown by submitForm and dismissed by whichever upload step ends the request.
     */
    ProgressDialog pd;


    // Product ids, indexed in the order of the quote rows
    int []productIds=new int[]{2,3,5,6,8,9,10,11,12,14,17,18,19,20,21,22,23,24,25,26};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);

        // Without a quote there is nothing to show, so the activity closes at once and none of the
        // view fields below are set.
        pq = (PriceQuote) getIntent().getSerializableExtra(KEYS.QUOTE);

        if (pq == null) {
            finish();
        } else {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // One API client for the screen, shared by the three upload request methods.
            adminPriceDataApi=new RequestHelper(this).getBuilder().create(AdminPriceDataApi.class);

            existingQuote = pq.getQuote();

            pd=new ProgressDialog(this);
            pd.setMessage(getString(R.string.dialog_message_please_wait));

            form = findViewById(R.id.form);
            wrapper = (TableLayout) findViewById(R.id.wrapper);
            formName = (TextView) findViewById(R.id.form_name);
            formUserName = (TextView) findViewById(R.id.form_user_name);
            formDate = (TextView) findViewById(R.id.form_date);

            formUserCompany = (TextView) findViewById(R.id.form_user_company);

            pm = new UserPreferences(this);

            populateExistingQuote(existingQuote);

            // Only even children are quote rows, odd ones are dividers. A tap anywhere on a row
            // focuses its EditText; if a row holds several, each new listener replaces the last,
            // so the row's last EditText wins.
            for (int i = 0; i < wrapper.getChildCount(); i++) {
                if (i % 2 == 0) {
                    View v = wrapper.getChildAt(i);
                    if (v instanceof TableRow) {
                        TableRow child = ((TableRow) v);
                        for (int j = 0; j < child.getChildCount(); j++) {
                            View vc = child.getChildAt(j);
                            if (vc instanceof EditText) {
                                child.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        vc.requestFocus();
                                    }
                                });
                            }
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clears a progress dialog still showing when the activity returns to the front, for
        // example after leaving mid-upload.
        if (pd!=null && pd.isShowing()){
            pd.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_data_price_upload, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three actions all finish the activity on success, since each ends in saveQuote or a
        // toast only for sendBack.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_resend:
                sendBack();
                break;
            case R.id.action_save:
                saveQuote();
                break;
            case R.id.action_upload:
                submitForm();
                break;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the current table as quote JSON to the quote's sender through the app's chat service.
     * The JSON is null when every value cell is empty, and any failure only prints a stack trace.
     */
    private void sendBack() {
        try {
            app.getXmppService().sendMessage(generateQuoteJson(), String.valueOf(pq.getSenderId()), 3);
            Toast.makeText(this,"Sent",Toast.LENGTH_SHORT).show();        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Inflates one editable row per stored entry and a divider after every entry but the last, so
     * rows stay at even indexes. Entries with an empty key or value are skipped. The first entry's
     * value is the quote title: it is copied into formName and a watcher keeps the header in step
     * with edits. Malformed JSON leaves only the header.
     */
    private void populateExistingQuote(String jSon) {
        setHeader();
        if (jSon == null) {
            // A quote saved with every value empty is stored as null, and gets the header alone.
            return;
        }
        try {
            JSONArray jArr = new JSONArray(jSon);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                String key = jObj.getString("key");
                String value = jObj.getString("value");
                if (key != null && key.length() != 0 && value != null && value.length() != 0) {
                    // Inflated against wrapper for its layout params but not attached, then added
                    // explicitly below.
                    TableRow row = (TableRow) LayoutInflater.from(getBaseContext()).inflate(R.layout.form_row_editable, wrapper, false);
                    EditText keyView = (EditText) row.findViewById(R.id.editquoteKey);
                    EditText valueView = (EditText) row.findViewById(R.id.editquoteValue);

                    keyView.setText(key);
                    valueView.setText(value);
                    wrapper.addView(row);

                    if (i < jArr.length() - 1) {
                        // This call attaches the divider straight to wrapper, unlike the row
                        // above.
                        LayoutInflater.from(getBaseContext()).inflate(R.layout.message_quote_table_divider, wrapper);
                    }

                    if (i == 0) {
                        formName.setText(value);
                        valueView.addTextChangedListener(titleWatcher);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header with the sender's first name from the local contacts, the user's company,
     * today's date and the quote's title; populateExistingQuote may then overwrite the title.
     */
    private void setHeader() {
        User u = DB.getContactById(getApplicationContext(), pq.getSenderId());
        if (u != null) {
            formUserName.setText("To : " + u.FirstName);
        } else {
            formUserName.setText("To : John");
        }
        formUserCompany.setText(pm.getCompany());
        formDate.setText(DateUtils.getCurrentDateStamp(this));
        formName.setText(pq.getTitle());
    }

    private void submitForm() {
        // The dialog is dismissed in the request callbacks, or by the helper when nothing is sent.
        pd.show();
        String json = generateQuoteJson();
        Quote quote=new Quote(json);

        //selecting which request and data to submit based on the sequence ID
        int sequenceId = pq.getSequenceId();
        if (sequenceId < 3) {
            uploadExworksData(quote);

        } else if (sequenceId < 5) {
            uploadFobData(quote);
        }
        else if (sequenceId > 4) {
            uploadDescription(quote);
        }

    }



    /**
     * Builds one ProductDescription per row after the header row, pairing row i with
     * productIds[start + i - 1]. Example: sequence 6 is even, so start is 10 and row 1 gets
     * productIds[10] = 17, row 2 gets 18. With fewer than two rows nothing is sent.
     */
    private void uploadDescription(Quote quote){
        Toast.makeText(this,"Updating description",Toast.LENGTH_SHORT).show();
        try {
            ProductDescriptionRequest request=new ProductDescriptionRequest();
            List<ProductDescription> list=new ArrayList<>();

            //odd sequence ids start at the beginning of the product ids, even ones further on
            int productIdIndex=0;
            if (pq.getSequenceId() % 2 !=0 ){
                 productIdIndex = 0;
            } else{
                productIdIndex = 10;
            }

            List<Row> rows=quote.getQuoteList();
            int iLim = rows.size();
            //we start at 1 : the first row is the header
            if (iLim >= 2) {
                 for (int i = 1; i < iLim; i++) {
                    int productId = productIds[productIdIndex];
                    Row row = rows.get(i);

                    //the value is used directly as the description
                    ProductDescription item = new ProductDescription();
                    item.setDescription(row.getValue());
                    item.setProductId(productId);
                    list.add(item);

                    productIdIndex++;
                }
                request.setProducts(list);
                makeProductDescriptionRequest(request);
            } else {
                // No product rows, so no request is made and the dialog is closed here.
                pd.dismiss();
            }
        } catch (Exception e) {
                // Any exception while building the request is reported as a toast and ends the
                // upload.
                Toast.makeText(this,"Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
                pd.dismiss();
        }
    }
    /**
     * The call runs on a new thread and results arrive on the main thread, where toasts and the
     * dialog may be touched. On success the quote is saved locally, which also closes the
     * activity.
     */
    private void makeProductDescriptionRequest(ProductDescriptionRequest request){
        adminPriceDataApi.updateProductDescription(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(DataPriceUploadActivity.this,"Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }

                    @Override
                    public void onNext(Response response) {
                        Toast.makeText(DataPriceUploadActivity.this,"Uploaded",Toast.LENGTH_SHORT).show();
                        saveQuote();
                        pd.dismiss();
                    }
                });
    }
    /**
     * Turns rows from index 2 onward into low/high price pairs for consecutive product ids,
     * starting at index 0 for odd sequence ids and 11 for even ones. Example: sequence 2 gives row
     * 2 productIds[11] = 18 and row 3 productIds[12] = 19.
     */
    private void uploadExworksData(Quote quote) {

        try {
            ExWorksRequest request=new ExWorksRequest();

            List<AdminDataPriceExworks> list = new ArrayList<>();

            //odd sequence ids start at the beginning of the product ids, even ones further on
            int productIdIndex=0;
            if (pq.getSequenceId() % 2 !=0 ){
                productIdIndex = 0;
            } else{
                productIdIndex = 11;
            }
            List<Row> rows=quote.getQuoteList();
            int iLim = rows.size();
            //we start at 2 : the first 2 rows are skipped
            if (iLim >= 2) {
                for (int i = 2; i < iLim; i++) {
                    int productId = productIds[productIdIndex];
                    Row row = rows.get(i);

                    // Keeps digits and hyphens only, so "$1,200 - 1,500" becomes "1200-1500",
                    // giving low 1200 and high 1500. A value without a hyphen or without digits
                    // throws, and the catch below reports it.
                    String val=row.getValue().replaceAll("[^\\d-]+","");
                    int low,high;
                    low=Integer.parseInt(val.split("-")[0]);
                    high=Integer.parseInt(val.split("-")[1]);

                    AdminDataPriceExworks item = new AdminDataPriceExworks();
                    item.setLow(low);
                    item.setHigh(high);
                    item.setProductId(productId);
                    list.add(item);

                    productIdIndex++;
                }
                request.setPrices(list);
                makeExWorksRequest(request);
            } else {
                pd.dismiss();
            }
        } catch (Exception e) {
            Toast.makeText(this,"Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
            pd.dismiss();
        }
    }
    /**
     * Same threading and callbacks as makeProductDescriptionRequest, against the ex-works
     * endpoint.
     */
    private void makeExWorksRequest(ExWorksRequest request){
        adminPriceDataApi.updatePriceDataExWorks(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(DataPriceUploadActivity.this,"Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    }

                    @Override
                    public void onNext(Response response) {
                        Toast.makeText(DataPriceUploadActivity.this,"Uploaded",Toast.LENGTH_SHORT).show();
                        saveQuote();
                        pd.dismiss();
                    }
                });
    }


    /**
     * Same row-to-product mapping as uploadExworksData, filling the FOB low/high fields instead.
     */
    private void uploadFobData(Quote quote) {

        try {
            FobRequest request=new FobRequest();

            List<AdminDataPriceFob> list = new ArrayList<>();

            //odd sequence ids start at the beginning of the product ids, even ones further on
            int productIdIndex=0;
            if (pq.getSequenceId() % 2 !=0 ){
                productIdIndex = 0;
            } else{
                productIdIndex = 11;
            }
            List<Row> rows=quote.getQuoteList();
            int iLim = rows.size();
            //we start at 2 : the first 2 rows are skipped
            if (iLim >= 2) {
                for (int i = 2; i < iLim; i++) {
                    int productId = productIds[productIdIndex];
                    Row row = rows.get(i);

                    String val=row.getValue().replaceAll("[^\\d-]+","");
                    //collapse repeated hyphens into one
                    val=val.replaceAll("[\\-]+","-");
                    int low,high;
                    // Example: "10 -- 12" becomes "10--12" and then "10-12", so low is 10 and high
                    // 12; without the collapse the split would give an empty second part and
                    // parsing would throw.
                    low=Integer.parseInt(val.split("-")[0]);
                    high=Integer.parseInt(val.split("-")[1]);


                    AdminDataPriceFob item = new AdminDataPriceFob();
                    item.setLowFob(low);
                    item.setHighFob(high);
                    item.setProductId(productId);
                    list.add(item);

                    productIdIndex++;
                }
                request.setPrices(list);
                makeFobRequest(request);

            } else {
                pd.dismiss();
            }
        } catch (Exception e) {
            Toast.makeText(this,"Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
            pd.dismiss();
        }
    }
    /**
     * Same threading and callbacks as the other two request methods, against the FOB endpoint.
     */
    private void makeFobRequest(FobRequest request){
        adminPriceDataApi.updatePriceDataFob(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(DataPriceUploadActivity.this,"Error : "+e.getMessage(),Toast.LENGTH_SHORT).show();
                        pd.dismiss();

                    }

                    @Override
                    public void onNext(Response response) {
                        Toast.makeText(DataPriceUploadActivity.this,"Uploaded",Toast.LENGTH_SHORT).show();
                        saveQuote();
                        pd.dismiss();
                    }
                });
    }


    /**
     * Reads the table back into a JSON array of objects with key, value and _flag set to false,
     * one per row at an even index. In a row, the EditText at child position 1 is the value and
     * any other EditText is the key. The first row also carries the user's full name, company and
     * creation time. Returns null when every value is empty, so saving such a quote stores null.
     */
    private String generateQuoteJson(){
        JSONArray jArr = new JSONArray();
        Boolean valid = false;
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            if (i % 2 == 0) {
                View v = wrapper.getChildAt(i);
                if (v instanceof TableRow) {
                    String key = "";
                    String value = "";
                    TableRow child = ((TableRow) v);
                    for (int j = 0; j < child.getChildCount(); j++) {
                        View vc = child.getChildAt(j);
                        if (vc instanceof EditText) {
                            if (j == 1) {
                                value = ((EditText) vc).getText().toString();
                                if (value.length() > 0)
                                    valid = true;
                            } else {
                                key = ((EditText) vc).getText().toString();
                            }
                        }
                    }
                    try {
                        JSONObject jObj = new JSONObject();
                        jObj.put("key", key);
                        jObj.put("value", value);
                        jObj.put("_flag", false);
                        if (i == 0) {
                            jObj.put("owner", pm.getFullName());
                            jObj.put("company", pm.getCompany());
                            // Unix time in whole seconds.
                            jObj.put("created_at", System.currentTimeMillis() / 1000);

                        }
                        jArr.put(jObj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return valid ? jArr.toString() : null;
    }

    /**
     * Back always asks whether to save, with a dialog built fresh each time. The negative button
     * exists only once the dialog is shown, so it is coloured after show().
     */
    @Override
    public void onBackPressed() {
        initAlertDialog();
        alertDialog.show();
        Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setTextColor(Color.RED);
        }
    }

    /**
     * Save writes the quote and closes the screen; Discard closes without writing.
     */
    private void initAlertDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                DataPriceUploadActivity.this);
        alertBuilder.setPositiveButton(R.string.dialog_option_save,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveQuote();
                    }
                });
        alertBuilder.setNegativeButton(R.string.dialog_discard,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
        alertBuilder.setTitle("Save changes");
        alertBuilder.setMessage("Do you want changes to be saved?");
        alertDialog = alertBuilder.create();
    }

    /**
     * Stores the table's JSON, null when all values are empty, on the quote, writes it to the DB
     * and closes the screen. Upload callbacks call this before dismissing the dialog, so that
     * dismissal runs on a finishing activity.
     */
    private void saveQuote() {
        String json = generateQuoteJson();
        pq.setQuote(json);
        DB.addOrUpdatePriceQuote(this, pq);
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Attached only to the first row's value field, copying its text into the header title as it
     * is typed.
     */
    TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            formName.setText(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };



    /**
     * Intent extra keys; QUOTE carries the Serializable PriceQuote to edit.
     */
    public interface KEYS {
        String QUOTE = "QUOTE";
    }
}
