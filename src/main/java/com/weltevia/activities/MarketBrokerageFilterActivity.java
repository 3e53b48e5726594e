/*
 * Lets the user pick a buy/sell position and a set of trade regions, then writes both to
 * BrokerageListPreferences for the trade list to read after an OK result. onCreate loads the
 * position labels, builds the spinner and region list, then fetches regions from TradesApi. The
 * fetched regions get a leading "all" entry and are pre-checked from the stored selection. The
 * check states live on the shared regions list, where toggleCountrySelection keeps the first entry
 * in step with the others. Save, the home button and back all go through onBackPressed, which
 * saves and returns OK only when something is checked and otherwise shows a dialog.
 */
package com.weltevia.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.TradesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.STradeRegion;
import com.weltevia.preferences.BrokerageListPreferences;
import com.weltevia.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class MarketBrokerageFilterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar();
        setContentView(R.layout.activity_brokerage_filter);

        pref = new BrokerageListPreferences(this);
        api = new RequestHelper(this).getBuilder().create(TradesApi.class);
        inflater = getLayoutInflater();

        // loadData must run before init, whose spinner adapter uses the positions array, and init
        // before populateTradeRegions, whose callback notifies the adapter.
        loadData();
        init();
        populateTradeRegions();
    }


    private class BrokerageCountriesAdapter extends BaseAdapter {

        List<STradeRegion> regions = new ArrayList<>();
        Context context;
        LayoutInflater inflater;

        /**
         * The regions argument replaces the field's initial list, so the adapter shows the
         * activity's own list and sees its changes after notifyDataSetChanged.
         */
        public BrokerageCountriesAdapter(Context context, List<STradeRegion> regions, LayoutInflater inflater) {
            this.context = context;
            this.regions = regions;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return regions.size();
        }

        @Override
        public STradeRegion getItem(int position) {
            return regions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            STradeRegion item = getItem(position);
            LogUtil.log("Item : " + item);

            Holder holder = null;

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_checkable_textview, parent, false);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            holder.render(item);
            return view;
        }

        private class Holder {
            TextView tvTitle;
            CheckBox cbSelected;

            public Holder(View v) {
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                cbSelected = (CheckBox) v.findViewById(R.id.cbSelected);
            }

            public void render(STradeRegion item) {
                tvTitle.setText(item.getName());
                // Entries with id -1 are drawn in bold and every other entry in normal type; the
                // style is set each time because rows are recycled.
                if (item.getId() == -1) {
                    tvTitle.setTypeface(null, Typeface.BOLD);
                } else {
                    tvTitle.setTypeface(null, Typeface.NORMAL);
                }
                // The checkbox only mirrors the model; taps go through the item click handler,
                // which flips the model and notifies the adapter.
                cbSelected.setChecked(item.isSelected());
            }
        }
    }


    ActionBar actionBar;
    private Spinner spPositions;
    private String[] positions;
    private ListView lvList;
    Context context;
    private BrokerageCountriesAdapter adapter;
    /**
     * Set by spinner changes after the first callback, by region taps and by the select-all
     * default in the region callback; cleared in savePreferences.
     */
    boolean dirty = false;
    private BrokerageListPreferences pref;
    private TradesApi api;
    private List<STradeRegion> regions = new ArrayList<>();
    private Button btnSave;
    private LayoutInflater inflater;


    private AlertDialog popup;
    private Subscription regionsSubscription;
    // The first onItemSelected callback of the spinner is ignored.
    boolean spinnerFirstSelect = true;

    private void init() {

        spPositions = (Spinner) findViewById(R.id.spPositions);

        ArrayAdapter<String> positionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, positions);
        spPositions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setSelection in init triggers the initial selection callback, so only later user
                // changes mark the screen dirty.
                if (spinnerFirstSelect) {
                    spinnerFirstSelect = false;
                } else {
                    dirty = true;
                }
                LogUtil.log("Setting dirty. SPinner");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spPositions.setAdapter(positionsAdapter);
        // Called after setAdapter so the stored index refers to an existing item.
        spPositions.setSelection(pref.getSortBy());

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save reuses the back path so the at-least-one-region check also applies to it.
                onBackPressed();
            }
        });

        lvList = (ListView) findViewById(R.id.lvList);
                adapter = new BrokerageCountriesAdapter(this, regions, getLayoutInflater());
        // While a finger is down the parent may not intercept, so the list scrolls by itself;
        // lifting the finger hands interception back. Returning true after calling onTouchEvent
        // directly means the list handles each event once.
        lvList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });


        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleCountrySelection(position);
            }
        });

        lvList.setAdapter(adapter);
    }

    /**
     * Example with [All, A, B] all unchecked: tapping A checks A, B is still unchecked so All
     * stays unchecked; tapping B then checks All too. Tapping All flips it and copies its new
     * state to every entry. Position 0 is treated as "all" because populateTradeRegions always
     * inserts that entry first.
     */
    private void toggleCountrySelection(int position) {

        dirty = true;

        /**
         * The first item will be "All". <br>
         * If the selected item is the first one(i.e.'All'), then apply the "SelectAll" or "UnSelectAll" to all the countries.
         *
         * If the selected item is not the first one, then mark that country selected/unselected.
         *
         * Now iterate over all the countries and if all of them are selected, then mark the "All" too as selected. Else, change the "All" to deselected. Logically we are making it a combination of the State of individual countries.
         *
         * */


        STradeRegion region = regions.get(position);
        region.setSelected(!region.isSelected());

        if (position != 0) {
            // We selected/deselected an individual country.

            int i = 1, iLim = regions.size();
            boolean allSelected = true;
            for (; i < iLim; i++) {
                STradeRegion r = regions.get(i);
                if (!r.isSelected()) {
                    allSelected = false;
                    break;
                }
            }

            STradeRegion allRegions = regions.get(0);
            allRegions.setSelected(allSelected);

        } else {

            // we selected "All". hence toggle all.
            boolean state = region.isSelected();
            for (STradeRegion r : regions) {
                r.setSelected(state);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void loadData() {
        positions = getResources().getStringArray(R.array.brokerage_filter_positions);
    }

    private void populateTradeRegions() {
        // Callbacks run on the main thread; the subscription is kept so onDestroy can stop them.
        // On error the screen closes without setting a result, so the caller receives
        // RESULT_CANCELED and ignores it.
        regionsSubscription = api.getTradeRegions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MObserver<List<STradeRegion>>() {
                    @Override
                    public void onError(Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                        finish();
                    }

                    @Override
                    public void onNext(List<STradeRegion> sTradeRegions) {
                        regions.clear();
                        // The list is rebuilt from fresh objects on each response, with the "all"
                        // entry first, as toggleCountrySelection expects.
                        regions.add(new STradeRegion(getString(R.string.trade_brokerage_filter_countries_all)));
                        regions.addAll(sTradeRegions);


                        List<STradeRegion> currentSelectedRegions = pref.getRegions();
                        LogUtil.log("Api Regions B4: " + String.valueOf(regions));

                        // With nothing stored or the all flag set, every entry is checked and the
                        // screen is marked dirty. Otherwise an entry is checked when List.contains
                        // finds it among the stored regions, which depends on STradeRegion.equals.
                        if (currentSelectedRegions.size() == 0 || pref.areAllSelected()) {

                            // select all
                            for (STradeRegion r : regions) {
                                r.setSelected(true);
                            }
                            dirty = true;
                            LogUtil.log("Setting dirty. Api");
                        } else {
                            // choose selected one
                            for (STradeRegion r : regions) {
                                if (currentSelectedRegions.contains(r)) {
                                    r.setSelected(true);
                                }
                            }
                        }
                        LogUtil.log("Api Regions: " + String.valueOf(regions));
                        LogUtil.log("Api Selected: " + currentSelectedRegions);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (regionsSubscription != null) {
            regionsSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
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
    public void onBackPressed() {

        // Leaving is blocked until at least one entry is checked; before regions arrive the list
        // is empty, so back shows the dialog.
        if (isValid()) {
            setResultAndFinish();
        } else {
            showErrorPopup();
        }
    }

    private boolean isValid() {
        boolean somethingSelected = false;

        for (STradeRegion region : regions)
            if (region.isSelected()) {
                somethingSelected = true;
                break;
            }

        return somethingSelected;
    }

    private void showErrorPopup() {

        // Built once and reused on later failed attempts.
        if (popup == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    popup.dismiss();
                }
            });
            alertBuilder.setMessage(R.string.dialog_message_select_region);
            popup = alertBuilder.create();
        }
        popup.show();
    }

    /**
     * The result and the preferences are both set before finish so the caller sees them when it
     * handles the result.
     */
    private void setResultAndFinish() {
        setResult(RESULT_OK);
        savePreferences();
        finish();
    }

    private void savePreferences() {
        // The spinner index is stored as the sort index, which MarketBrokerActivity uses both as a
        // label index and for its buy/sell mapping.
        pref.setSortBy(spPositions.getSelectedItemPosition());

        dirty = false;

        // Now save the regions.
        List<STradeRegion> selectedRegions = new ArrayList<>();

        boolean allSelected = true;

        // Any unchecked entry sets allSelected to false; a checked entry with id -1 sets it back
        // to true and ends the walk. For example, [All checked, A checked, B checked] with All at
        // id -1 saves only All with the flag true, while [All unchecked, A checked, B unchecked]
        // saves [A] with the flag false.
        for (STradeRegion r : regions) {

            if (!r.isSelected()) {
                allSelected = false;
                continue;
            }

            selectedRegions.add(r);

            if (r.getId() == -1) {
                allSelected = true;
                break;
            }
        }

        LogUtil.log("Save Regions: " + regions);
        LogUtil.log("Save Selected: " + selectedRegions);

        pref.setRegions(selectedRegions);
        pref.setAllSelected(allSelected);
    }


    /**
     * Same request code and extra name values as MarketBrokerActivity.KEYS.
     */
    public interface KEYS {
        int REQUEST_FILTER = 1001;
        String SEARCH_KEY = "SEARCH_KEY";
    }
}
