/*
 * Renders a quote form from a JSON array string passed under Keys.QUOTE. The first element
 * supplies the header (owner, company, date) and the form title. Each later element becomes a
 * key/value row, highlighted when its "_flag" is true, with dividers between rows. Unless
 * HIDE_MENU is set, the menu lets the user forward the raw JSON to ActivityChooseMultiCastTargets.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.utilities.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A quote viewing screen.
 */

public class QuoteViewActivity extends BaseActivity {
    private TableLayout formTable;
    private TextView formName, formUserName, formUserCompany, formDate;
    private String quote;
    private boolean hideMenu;

    public interface Keys {
        String QUOTE = "QUOTE";
        String HIDE_MENU = "HIDE_MENU";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_quote_view);

        quote = getIntent().getStringExtra(Keys.QUOTE);
        // A missing quote shows a toast and finishes. The fields below are then never bound.
        if (quote == null) {
            Toast.makeText(this, "Quote not found", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            hideMenu = getIntent().getBooleanExtra(Keys.HIDE_MENU, false);
            formTable = (TableLayout) findViewById(R.id.wrapper);
            formName = (TextView) findViewById(R.id.form_name);
            formUserName = (TextView) findViewById(R.id.form_user_name);
            formDate = (TextView) findViewById(R.id.form_date);
            formUserCompany = (TextView) findViewById(R.id.form_user_company);

            populateQuote();
        }
    }

    /**
     * Each header field is optional. "created_at" is in seconds and is multiplied by 1000 to get
     * the milliseconds Date expects, so 60 becomes 60000. An exception part-way through leaves the
     * later fields unset.
     */
    private void setHeader(JSONObject jObj) {
        try {
            if (jObj.has("owner")) {
                formUserName.setText(jObj.getString("owner"));
            }

            if (jObj.has("company")) {
                formUserCompany.setText(jObj.getString("company"));
            }
            if (jObj.has("created_at")) {
                formDate.setText(DateUtils.getDateNumericalWithTimeLang(this, new Date(jObj.getLong("created_at") * 1000)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void populateQuote() {
        try {
            // Every element must have "key" and "value". If one is missing, the JSONException ends
            // the loop, and rows already added stay on screen.
            JSONArray jArr = new JSONArray(quote);
            JSONObject jObj;
            String key, value;
            boolean _flag;
            for (int i = 0; i < jArr.length(); i++) {
                jObj = jArr.getJSONObject(i);
                // Element 0 drives both the header and the form title; its "key" is read but not
                // displayed.
                if (i == 0)
                    setHeader(jObj);
                key = jObj.getString("key");
                value = jObj.getString("value");
                _flag = false;
                // "_flag" is optional and defaults to false for every element.
                if (jObj.has("_flag")) {
                    _flag = jObj.getBoolean("_flag");
                }

                if (i == 0) {
                    formName.setText(value);
                } else {
                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.form_row_viewable, formTable, false);
                    View root = row.findViewById(R.id.quoteRow);
                    TextView keyView = (TextView) row.findViewById(R.id.editquoteKey);
                    TextView valueView = (TextView) row.findViewById(R.id.editquoteValue);

                    if (_flag) {
                        root.setBackgroundColor(getResources().getColor(R.color.quote_list_item_selected));
                    }

                    keyView.setText(key);
                    valueView.setText(value);

                    formTable.addView(row);
                    // A divider follows every row except the last. With four elements, rows 1 to 3
                    // are drawn, with dividers after rows 1 and 2.
                    if (i < jArr.length() - 1)
                        LayoutInflater.from(this).inflate(R.layout.message_quote_table_divider, formTable);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // hideMenu is set in onCreate before the menu is built, so a true value leaves the
        // multicast action out entirely.
        if (!hideMenu)
            getMenuInflater().inflate(R.menu.menu_quote_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_multicast:
                Intent i = new Intent(this, ActivityChooseMultiCastTargets.class);
                // The untouched JSON string is handed on under "MESSAGE", not the rendered rows.
                i.putExtra("MESSAGE", quote);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
