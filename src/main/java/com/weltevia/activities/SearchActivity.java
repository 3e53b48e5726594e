package com.weltevia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.DateUtils;

import java.util.List;

/**
 * Messages of one chat ("selectedCombinedPhoneNumber") whose text contains "SearchParameter".
 * A quote opens in QuotePager among the matching quotes; a quote edited or forwarded there is
 * handed back to the chat.
 */
public class SearchActivity extends BaseActivity {

    private static final int VIEW_QUOTE = 1;
    private String searchParameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchParameter = getIntent().getStringExtra("SearchParameter");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(searchParameter);
        }

        List<SSMessage> results = DB.SearchMessages(this, getIntent().getStringExtra("selectedCombinedPhoneNumber"), null, searchParameter);
        ListView lvResults = (ListView) findViewById(R.id.lvResults);
        lvResults.setEmptyView(findViewById(R.id.tvEmpty));
        lvResults.setAdapter(new ArrayAdapter<SSMessage>(this, android.R.layout.simple_list_item_2, android.R.id.text1, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                SSMessage m = getItem(position);
                // Quote bodies are JSON, so a label stands in for them.
                ((TextView) v.findViewById(android.R.id.text1)).setText(m.MessageType == 3 ? getString(R.string.search_result_quote) : m.Body);
                ((TextView) v.findViewById(android.R.id.text2)).setText(DateUtils.getDateNumericalWithTimeLang(SearchActivity.this, m.TimeStamp));
                return v;
            }
        });
        lvResults.setOnItemClickListener((parent, view, position, id) -> {
            SSMessage m = results.get(position);
            if (m.MessageType == 3) {
                Intent i = new Intent(this, QuotePager.class);
                i.putExtra("ReferenceId", m.getReferenceId());
                i.putExtra("Id", m.Id);
                i.putExtra("SearchParameter", searchParameter);
                startActivityForResult(i, VIEW_QUOTE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VIEW_QUOTE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
