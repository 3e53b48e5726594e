/*
 * Shows the results of one locally stored poll as a pie chart with a four-row text legend, and
 * lets the user share a screenshot of them. onCreate reads the poll id and loads the question from
 * Polls. init then builds the views and the API, and getAnswer fetches the result off the main
 * thread and hands it to drawChart on the main thread. The legend rows, the chart and the result
 * field are shared by drawing, the chart's selection listener and the share path. Sharing runs on
 * a worker thread, guarded by the clicked flag, and captures wrapperPollResults as a bitmap for a
 * send intent.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.PollApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.PollResult;
import com.weltevia.network.response_models.PollResultOption;
import com.weltevia.network.response_models.PollResultsWrapper;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.storage.models.polls.PollQuestion;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PollResults extends BaseActivity {
    // view section
    private View wrapperPollResults;
    private TextView tvPollQuestion;
    /**
     * Legend rows in option order, so row i matches chart entry i and the x index the selection
     * listener reports; drawChart needs at most four options because only four rows exist.
     */
    private List<TextView> legend = new ArrayList<>();
    private PieChart pieChart;

    // other section
    private ActionBar actionBar;
    /**
     * Loaded from local storage; when it is null, onCreate stops before init, so no views or API
     * are set up.
     */
    private PollQuestion poll;
    private int pollId;
    /**
     * Set only in onNext, just before drawChart reads it.
     */
    private PollResult result;
    /**
     * True while a share thread is running; both exits of generateQuoteAndEmail reset it so
     * another share can start.
     */
    private boolean clicked = false;

    // api
    private PollApi api;
    /**
     * Kept so onDestroy can cancel the request and stop onNext from drawing into a destroyed
     * screen.
     */
    private Subscription subscription;

    // intent key
    public interface KEYS {
        /**
         * Extra name under which callers pass the int poll id in the starting intent.
         */
        String POLL_ID = "POLL_ID";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_results);
        // get intent
        pollId = getIntent().getIntExtra(KEYS.POLL_ID, -1);
        // check error
        if (pollId < 0) {
            // -1 is the default when the extra is absent, so any negative id counts as missing.
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // get poll
            poll = Polls.getPollQuestion(this, pollId);

            // check error
            if (poll != null) {
                // Order matters: init creates api and binds views, which getAnswer and then
                // drawChart use.
                setUpActionBar();
                init();
                getAnswer();
            }
        }
    }

    private void getAnswer() {
        // The request runs on a new thread and its callbacks arrive on the main thread, which
        // drawChart needs because it updates views.
        subscription = api.getPollResult(pollId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<PollResultsWrapper>() {
                    @Override
                    public void onError(Throwable e) {
                        // Local logging and the Toast run only when the shared MObserver handler
                        // returns false.
                        if (!super.onError(e, PollResults.this)) {
                            e.printStackTrace();
                            LogUtil.log("Error " + e.getMessage());
                            Toast.makeText(PollResults.this, "Error", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    @Override
                    public void onNext(PollResultsWrapper pollResultsWrapper) {
                        result = pollResultsWrapper.getResult();
                        drawChart();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void init() {
        api = new RequestHelper(this).getBuilder().create(PollApi.class);
        // chart
        pieChart = (PieChart) findViewById(R.id.pieChart);
        // question
        tvPollQuestion = (TextView) findViewById(R.id.tvPollQuestion);
        tvPollQuestion.setText(poll.getQuestion());

        wrapperPollResults = findViewById(R.id.wrapperPollResults);

        // legend
        legend.add((TextView) findViewById(R.id.pollItem1));
        legend.add((TextView) findViewById(R.id.pollItem2));
        legend.add((TextView) findViewById(R.id.pollItem3));
        legend.add((TextView) findViewById(R.id.pollItem4));

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void drawChart() {
        TextView tvPollLastUpdated = (TextView) findViewById(R.id.tvPollLastUpdated);
        String lastUpdated = result.getUpdatedAt();
        Date lastUpdatedDate = DateUtils.getDateFromUtc2(lastUpdated);
        Date validUntil = DateUtils.getDateFromUtc2(result.getValidUntil());
        // Compares epoch milliseconds, so a validUntil equal to now already counts as ended.
        // Either branch replaces every "%" in the chosen string resource with the date from
        // getDateNumerical: the end date for ended polls, updatedAt otherwise.
        if (validUntil.getTime() <= new Date().getTime()) {
            lastUpdated = getString(R.string.poll_results_poll_ended).
                    replace("%", DateUtils.getDateNumerical(validUntil));
        } else {
            lastUpdated = getString(R.string.poll_results_last_updated).
                    replace("%", DateUtils.getDateNumerical(lastUpdatedDate));
        }
        tvPollLastUpdated.setText(lastUpdated);

        // chart part
        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");
        pieChart.setExtraOffsets(5, 10, 5, 5);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // Clears bold from every row, then bolds the row at the tapped slice's x index;
                // any exception, such as an index past the four rows, is swallowed and the tap
                // changes nothing more.
                try {
                    for (TextView item : legend) {
                        item.setTypeface(null, Typeface.NORMAL);
                    }
                    legend.get(h.getXIndex()).setTypeface(null, Typeface.BOLD);
                } catch (Exception e2) {
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        ArrayList<Entry> yAxis = new ArrayList<>();
        List<String> xAxis = new ArrayList<>();
        // i is both the entry x index and the legend row; maxRatio tracks the largest ratio after
        // truncation to int.
        int i = 0, maxRatio = 0;
        for (PollResultOption option : result.getOptions()) {
            // One empty label per entry, because PieData takes an x value for each slice; the
            // chart's own legend is disabled below.
            xAxis.add("");
            // Truncated for the chart and the max comparison, while the legend shows the unrounded
            // value with one decimal: 45.67 gives an entry of 45 and text starting "45.7%", or
            // "45,7%" in locales using a comma.
            int ratio = (int) option.getRatio();
            if (ratio>maxRatio) {
                maxRatio = ratio;
            }
            yAxis.add(new Entry(ratio, i));
            // show on legend
            TextView tv = legend.get(i);
            tv.setVisibility(View.VISIBLE);
            String ratioStr = String.format(Locale.getDefault(), "%.1f", option.getRatio());
            tv.setText(("") + ratioStr + "% " + option.getOption());
            i++;
        }
        PieDataSet dataSet = new PieDataSet(yAxis, "");
        dataSet.setSliceSpace(3);
        dataSet.setSelectionShift(5);

        // Colors are applied to slices in order, one for each of up to four options.
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(this, R.color.poll_color_1));
        colors.add(ContextCompat.getColor(this, R.color.poll_color_2));
        colors.add(ContextCompat.getColor(this, R.color.poll_color_3));
        colors.add(ContextCompat.getColor(this, R.color.poll_color_4));

        dataSet.setColors(colors);

        PieData data = new PieData(xAxis, dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(13f);
        data.setDrawValues(false);
        data.setValueTextColor(Color.WHITE);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.setData(data);
        // Second pass bolds and highlights every option whose truncated ratio equals the maximum.
        // With 45.6, 30.2 and 24.2 the ints are 45, 30 and 24, so only row 0 is bold and its slice
        // pulled out; with 40.3, 40.9 and 18.8 two reach 40, countMax is 2, highlights are cleared
        // and both rows stay bold.
        int j = 0, countMax = 0;
        for (PollResultOption option : result.getOptions()) {
            int ratio = (int) option.getRatio();
            if (ratio==maxRatio) {
                legend.get(j).setTypeface(null, Typeface.BOLD);
                // Passing false keeps the selection listener from firing, so the bold rows set
                // here are not reset.
                pieChart.highlightValue(j, 0, false);
                countMax++;
            }
            j++;
        }
        if (countMax>1) {
            pieChart.highlightValues(null);
        }
        pieChart.invalidate();
        // Redraws now, then animates the slices in over 2000 ms.
        pieChart.animateY(2000, Easing.EasingOption.EaseInOutQuad);
        Legend l = pieChart.getLegend();
        l.setEnabled(false);
    }

    private void setUpActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Empties the menu first so it holds only the menu_poll_answer entries before the
        // superclass call.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_poll_answer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                shareResults();
                break;
        }
        // The superclass still sees the item after home or share has been handled.
        return super.onOptionsItemSelected(item);
    }

    private void shareResults() {
        if (!clicked) { // this is to prevent multiple clicks
            clicked = true;
            // Capture and media insert run on a worker thread; clicked is set before the start, so
            // further taps are ignored until this one finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    generateQuoteAndEmail();
                }
            }).start();
        }
    }

    private void generateQuoteAndEmail() {
        try {
            // Any exception from capture, storing or starting the chooser lands in the catch,
            // which resets clicked and posts the Toast to the main thread because this code runs
            // on the worker.
            Bitmap bitmap = getBitmapFromView(wrapperPollResults);
            // Stores the screenshot in the device image store under a timestamp name; the returned
            // content URI string is attached as EXTRA_STREAM.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, DateUtils
                    .getFileNameStamp(), null);
            Uri screenshotUri = Uri.parse(path);
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            // Every "%" in the subject resource becomes the user's full name; the body resource
            // gets the question in double quotes the same way.
            String title = getString(R.string.poll_share_title).replace("%",
                    new UserPreferences(getApplicationContext()).getFullName());
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            String text = getString(R.string.share_poll_answer).replace("%", "\"" +poll.getQuestion() + "\"");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            emailIntent.setType("image/png");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_title)));
            clicked = false;
        } catch (Exception e) {
            clicked = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PollResults.this, "failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config
                .ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        // The background, or plain white when there is none, is painted first so transparent parts
        // of the view do not come out transparent in the image.
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }
}
