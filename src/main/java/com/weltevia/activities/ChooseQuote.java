/*
 * Shows a grid of quote templates built from three parallel resource arrays and opens CreateQuote
 * for the chosen template. onCreate loads the names, icons and template ids. The grid adapter
 * reads names and icons by position, and a tap sends the template id and name at that same
 * position. A separate view starts the empty-table template instead. The "Draft" flag from the
 * launching Intent is passed through, and a RESULT_OK from CreateQuote is forwarded as this
 * activity's result before it finishes.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.utilities.AnalyticsUtil;

public class ChooseQuote extends BaseActivity {

    /**
     * Request code for callers that start this screen; nothing here reads it.
     */
    public final static int REQUEST_CREATE_QUOTE = 1091;
    /**
     * Request code used to start CreateQuote; onActivityResult does not check it and forwards any
     * OK result.
     */
    private int QUOTE = 43566;
    private ActionBar actBar;
    /**
     * A single Intent is reused for every launch, and each createQuote call overwrites its extras
     * under the same keys.
     */
    private Intent createQuote = null;
    private String[] formTemplateItemNames;
    private TypedArray formTemplateItemIcons, formTemplateItems;
    private GridView gvFormTemplates;
    private boolean draft;
    private BaseAdapter formTemplateGridAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // The count comes from the names array, so the icon and item arrays need at least as
            // many entries, in the same order.
            return formTemplateItemNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // A new view is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) ChooseQuote.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.grid_item_form_template_item, parent, false);

            TextView tv = (TextView) v.findViewById(R.id.tvFormTemplateName);
            ImageView iv = (ImageView) v.findViewById(R.id.ivFormTemplateIcon);

            tv.setText(formTemplateItemNames[position]);
            // -1 is the value returned when no resource exists at this position.
            iv.setImageResource(formTemplateItemIcons.getResourceId(position, -1));

            return v;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the launching Intent carries no "Draft" extra.
        draft = getIntent().getBooleanExtra("Draft",false);
        AnalyticsUtil.logPageOpened("Choose_Quote_Page");

        setContentView(R.layout.activty_select_form);
        actBar = getSupportActionBar();
        if (actBar != null) {
            actBar.setDisplayHomeAsUpEnabled(true);
            actBar.setTitle(R.string.page_title_choose_template);
            actBar.setSubtitle("");
        }

        createQuote = new Intent(this, CreateQuote.class);

        formTemplateItemNames = getResources().getStringArray(R.array.form_template_names);
        formTemplateItemIcons = getResources().obtainTypedArray(R.array.form_template_icons);
        formTemplateItems = getResources().obtainTypedArray(R.array.form_template_items);

        gvFormTemplates = (GridView) findViewById(R.id.gvFormTemplates);
        gvFormTemplates.setAdapter(formTemplateGridAdapter);
        gvFormTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                createQuote(formTemplateItems.getResourceId(position, -1), formTemplateItemNames[position]);
            }
        });

        View createEmptyForm = findViewById(R.id.createEmptyForm);
        createEmptyForm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the fixed EmptyTable template with its own title instead of an entry from
                // the grid arrays.
                createQuote(R.array.EmptyTable, getResources().getString(R.string.quote_list_item_10));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling after recycle keeps each TypedArray from being recycled twice.
        if (formTemplateItemIcons != null) {
            formTemplateItemIcons.recycle();
            formTemplateItemIcons = null;
        }
        if (formTemplateItems != null) {
            formTemplateItems.recycle();
            formTemplateItems = null;
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    protected void createQuote(int formTemplateResourceId, String subTitle) {
        createQuote.putExtra("Template", formTemplateResourceId);
        createQuote.putExtra("SubTitle", subTitle);
        createQuote.putExtra("Draft",draft);
        startActivityForResult(createQuote, QUOTE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result is forwarded and closes this screen; after a cancel the user stays
        // here to pick another template.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            this.finish();
        }
    }
}
