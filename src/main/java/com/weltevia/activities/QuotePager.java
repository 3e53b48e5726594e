package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.dialogs.TooltipDialog;
import com.weltevia.fragments.QuotePageFragment;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * QuotePager gives users an option to swipe from quote to quote and view their details.
 */

public class QuotePager extends BaseActivity {
    public static final int VIEW_QUOTES = 1092;
    private TooltipDialog tooltipDialog;
    private ActionBar actionBar;

    /**
     * A normal pager receiver and holder.
     */
    private ViewPager quotePager;

    /**
     * An adapter for the pager to hold the lists of fragments created.
     */
    private QuotePagerAdapter quotePagerAdapter;

    /**
     * A progress dialog to give information to the loading for the user.
     */
    private ProgressDialog pd = null;


    /**
     * quotes is the list of all the messages that will be displayed over the pager.
     */
    private List<SSMessage> quotes;

    /**
     * currentSelectionIndex is the index of the quote selected from the last page and
     * will be displayed first.
     */
    private int currentSelectionIndex = -1;

    /**
     * searchParameter is only valid when there is a need to search various fragments case.
     */
    private String searchParameter = null;

    /**
     * draft is intended for showing the draft replies as base.
     */
    private boolean draft;

    /**
     * selectedMessageId is the message that will be displayed first.
     */
    private int selectedMessageId = -1;

    private int referenceId;
    private int category;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_pager);
        actionBar = getSupportActionBar();
        if (this.actionBar != null)
            this.actionBar.setTitle(R.string.quote_page_view);


        // ProgressDialog.
        pd = new ProgressDialog(this);
        // Shown before loading starts. It closes after the pager's first layout or in onPause.
        pd.setTitle("Loading Quotes");
        pd.setMessage("Please wait...");
        pd.show();

        quotePager = (ViewPager) findViewById(R.id.pager);

        // Reading intent inputs.
        Intent callingIntent = getIntent();

        // -1 marks an extra that was not passed.
        referenceId = callingIntent.getIntExtra("ReferenceId", -1);
        category = callingIntent.getIntExtra("Category", -1);

        selectedMessageId = callingIntent.getIntExtra("Id", -1);

        draft = callingIntent.getBooleanExtra("Draft", draft);

        searchParameter = callingIntent.getStringExtra("SearchParameter");


        LogUtil.log("ReferenceId : " + referenceId);
        LogUtil.log("category : " + category);
        LogUtil.log("currentSelectionIndex : " + currentSelectionIndex);
        LogUtil.log("draft : " + draft);
        LogUtil.log("searchParameter : " + searchParameter);

        // Quotes are read from DB off the main thread. The pager is built only once back on the UI
        // thread, because the adapter reads quotes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a positive referenceId, a search parameter takes priority, then category 1
                // or 5. Without one, drafts are filtered by the search parameter. Any other mix
                // leaves quotes null, which becomes an empty list below.
                if (referenceId > 0) {
                    if (searchParameter != null)
                        quotes = DB.getSearchedQuotes(getApplicationContext(), referenceId, searchParameter);
                    else if (category == 1)
                        quotes = DB.getQuoteMessages(getApplicationContext(), referenceId);
                    else if (category == 5)
                        quotes = DB.getQuotes(getApplicationContext(), referenceId, category);
                } else if (draft) {
                    quotes = DB.getFilteredQuotes(getApplicationContext(), searchParameter);
                }

                if (quotes == null) {
                    quotes = new ArrayList<>();
                }

                // The first quote whose Id equals the requested Id becomes the start page. With no
                // match the index stays -1 and the pager opens at page 0.
                for (int i = 0; i < quotes.size(); i++) {
                    if (selectedMessageId == quotes.get(i).Id) {
                        currentSelectionIndex = i;
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUpPage();
                    }
                });
            }
        }).start();

        UserPreferences pm = new UserPreferences(this);
        // Placed at a fixed y from dimens. A null x anchors it to the top right.
        if (pm.getTooltip4()) {
            int y = (int) this.getResources().getDimension(R.dimen.tooltip_y);
            showTooltip(null, y, R.string.tooltip_4, R.drawable.tooltip_2, "tooltip4");
        }

    }

    private void initTooltip(int message, int bg, String key) {
        tooltipDialog = new TooltipDialog(this, message, bg, key);
        tooltipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                switch (tooltipDialog.getResult()) {

                }
            }
        });

        tooltipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * With a null x the tooltip sits at the top right and x is unused. Otherwise it sits at the
     * top left, offset by x. y applies in both cases.
     */
    public void showTooltip(Integer x, int y, int message, int bg, String key) {
        initTooltip(message, bg, key);
        WindowManager.LayoutParams wmlp = tooltipDialog.getWindow().getAttributes();
        if (x != null) {
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            wmlp.x = x;
        } else {
            wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
        }
        wmlp.y = y;
        tooltipDialog.show();
    }


    /**
     * Sets up the pages with the adapters.
     */
    private void setUpPage() {
        quotePagerAdapter = new QuotePagerAdapter(getSupportFragmentManager());
        quotePager.setAdapter(quotePagerAdapter);
        if (currentSelectionIndex > -1) {
            quotePager.setCurrentItem(currentSelectionIndex);
            // The subtitle counts from 1, so index 2 of 7 quotes shows "3/7".
            actionBar.setSubtitle((currentSelectionIndex + 1) + "/" + quotePagerAdapter.getCount());
        } else {
            if (quotePagerAdapter.getCount() > 0) {
                actionBar.setSubtitle("1/" + quotePagerAdapter.getCount());
            } else {
                actionBar.setSubtitle("0/0");
            }
        }

        quotePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (quotePagerAdapter.getCount() > 0) {
                    actionBar.setSubtitle((position + 1) + "/" + quotePagerAdapter.getCount());
                } else {
                    actionBar.setSubtitle("0/0");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Closes the loading dialog after the first layout pass with the adapter attached. The
        // listener then removes itself so it runs only once. Below API 16 only the older remove
        // method exists.
        ViewTreeObserver vto = quotePager.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pd.dismiss();
                if (Build.VERSION.SDK_INT < 16) {
                    quotePager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    quotePager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also dismissed here in case the screen goes away before the pager lays out.
        pd.dismiss();
    }

    /**
     * PagerAdapter is a normal FragmentStatePagerAdapter which keeps the lists scrolled across horizontally.
     */
    private class QuotePagerAdapter extends FragmentStatePagerAdapter {

        public QuotePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Builds a new fragment for the quote at position i each time a page is created.
         */
        @Override
        public Fragment getItem(int i) {
            return new QuotePageFragment(quotes.get(i));
        }

        @Override
        public int getCount() {
            return quotes.size();
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no adapter state is saved, so pages are rebuilt from quotes.
            return null;
        }
    }

    public boolean isDraft() {
        return draft;
    }

    /**
     * A few smaller interfaces inside defines the unified keys, Unified results, etc, for reference and to avoid/control modifications.
     * "Any files accessing the following variables, can use by importing the file alone. Otherwise check how to access (Reference) the inner class"
     */
    public interface KEYS {
        String DISABLE_REPLY = "DRAFT";
    }
}
