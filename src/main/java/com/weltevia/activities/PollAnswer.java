/*
 * Asks one stored poll question and lets the user answer or skip it. The question arrives as a
 * serializable intent extra; its options are read from local storage by question id and laid out
 * in the layout's four fixed option slots, in order. A tapped slot sets selectedIndex and
 * markSelection restyles every shown option. Submit sends the chosen option's id to the server
 * and, on success, saves the question as "answered"; skip saves it as "skipped" without any
 * request. Both end by finishing the activity.
 */
package com.weltevia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.PollApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;
import com.weltevia.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PollAnswer extends BaseActivity implements View.OnClickListener {
    private Intent        intent;
    private PollQuestion pollQuestion;
    private String       title, subtitle;
    private int selectedTextColor, unselectedTextColor, selectedBgColor, unselectedBgColor;
    /**
     * Option texts, in the same order as pollOptions, so index i names the same option in strings,
     * options and pollOptions.
     */
    List<String> strings = new ArrayList<>();
    /**
     * Slot containers and their text views, filled in init in layout order; index i is slot i+1.
     */
    List<View>     wrappers  = new ArrayList<>();
    List<TextView> options   = new ArrayList<>();
    /**
     * -1 means nothing selected; otherwise an index into pollOptions.
     */
    int            selectedIndex = -1;

    private TextView    tvQuestion;
    private Button      btnSubmit;
    private List<PollOption> pollOptions;
    private PollApi     api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_question);
        intent = getIntent();
        pollQuestion = (PollQuestion) intent.getSerializableExtra(KEYS.POLL_QUESTION);
        // Without a question there is nothing to show, so the activity closes before any views are
        // bound.
        if (pollQuestion == null) {
            finish();
        } else {
            this.title = intent.getStringExtra(KEYS.ACTION_BAR_TITLE);
            this.subtitle = intent.getStringExtra(KEYS.ACTION_BAR_SUBTITLE);
            setUpActionBar();
            pollOptions = Polls.getPollOptions(this, pollQuestion.getId());
            // Empty options also close the activity, after an error toast.
            if (pollOptions.size() == 0) {
                Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                finish();
            } else {
                api = new RequestHelper(this).getBuilder().create(PollApi.class);
                // Order matters: prepareData fills strings and colors, init builds the slot lists,
                // loadOptions writes texts into them, and markSelection restyles every shown
                // option as unselected since selectedIndex is still -1.
                prepareData();
                init();
                loadOptions();
                markSelection();
            }
        }
    }

    private void prepareData() {
        for (PollOption option : pollOptions) {
            strings.add(option.getOption());
        }
        // Colors are resolved once here and reused by select and unselect on every tap.
        selectedTextColor = ContextCompat.getColor(this, R.color.text_color_purple);
        unselectedTextColor = ContextCompat.getColor(this, R.color.textColorSecondary);
        selectedBgColor = ContextCompat.getColor(this, R.color.white);
        unselectedBgColor = ContextCompat.getColor(this, R.color.another_light_purple);
    }

    /**
     * Visits only the shown options (strings.size()), giving the selected one the checked style
     * and resetting the rest.
     */
    private void markSelection() {
        int iLim = strings.size();
        for (int i = 0; i < iLim; i++) {
            if (i == selectedIndex) {
                select(i);
            } else {
                unselect(i);
            }
        }
    }

    private void unselect(int i) {
        TextView tv = options.get(i);
        tv.setTextColor(unselectedTextColor);
        // Zero resource ids remove any drawable, clearing the check mark.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tv.setBackgroundColor(unselectedBgColor);
    }

    private void select(int i) {
        TextView tv = options.get(i);
        tv.setTextColor(selectedTextColor);
        // Adds the check mark on the right side of the option text.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.poll_checked, 0);
        tv.setBackgroundColor(selectedBgColor);
    }

    private void init() {
        btnSubmit = findViewById(R.id.btnSubmit);
        TextView tvSkip = findViewById(R.id.btnSkip);
        tvQuestion = findViewById(R.id.tvPollQuestion);
        this.tvQuestion.setText(this.pollQuestion.getQuestion());
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits only when an option has been picked; otherwise asks the user to choose
                // one.
                if (selectedIndex >= 0) {
                    submitAnswer(pollOptions.get(selectedIndex));
                } else {
                    showSelectAnswerDialog();
                }
            }
        });
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipPoll();
            }
        });
        wrappers.add(findViewById(R.id.wrapperPollOption1));
        wrappers.add(findViewById(R.id.wrapperPollOption2));
        wrappers.add(findViewById(R.id.wrapperPollOption3));
        wrappers.add(findViewById(R.id.wrapperPollOption4));
        // The activity itself handles slot clicks, mapping each slot id to an index in onClick.
        wrappers.get(0).setOnClickListener(this);
        wrappers.get(1).setOnClickListener(this);
        wrappers.get(2).setOnClickListener(this);
        wrappers.get(3).setOnClickListener(this);
        options.add((TextView) findViewById(R.id.tvPollOption1));
        options.add((TextView) findViewById(R.id.tvPollOption2));
        options.add((TextView) findViewById(R.id.tvPollOption3));
        options.add((TextView) findViewById(R.id.tvPollOption4));
    }

    private AlertDialog selectAnswerPopup;

    /**
     * The dialog is built on first use and the same instance is shown on later calls; its OK
     * button has nothing to do but close it.
     */
    private void showSelectAnswerDialog() {
        if (selectAnswerPopup == null) {
            selectAnswerPopup = new AlertDialog.Builder(this).create();
            selectAnswerPopup.setMessage(getString(R.string.dialog_message_select_an_option));
            selectAnswerPopup.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
        }
        selectAnswerPopup.show();
    }

    private void skipPoll() {
        // Skipping is stored locally only; nothing is sent to the server.
        pollQuestion.setState("skipped");
        Polls.saveQuestion(this, pollQuestion);
        finish();
    }

    private void submitAnswer(PollOption pollOption) {
        // The request sends the option id with a "{}" body, off the main thread, and delivers
        // callbacks on the main thread.
        api.answerPoll(pollOption.getId(), "{}")
           .observeOn(AndroidSchedulers.mainThread())
           .subscribeOn(Schedulers.newThread())
           .subscribe(new MObserver<Response>() {
               @Override
               public void onError(Throwable e) {
                   // The base observer's onError gets the first chance; if it returns false, the
                   // error is logged and a toast shown, and the activity stays open so the user
                   // can retry.
                   if (!super.onError(e, PollAnswer.this)) {
                       e.printStackTrace();
                       LogUtil.log("Error " + e.getMessage());
                       Toast.makeText(PollAnswer.this, "Error", Toast.LENGTH_LONG).show();
                   }
               }

               @Override
               public void onNext(Response response) {
                   // The answer is saved locally only after the server responds, then the screen
                   // closes.
                   pollQuestion.setState("answered");
                   Polls.saveQuestion(PollAnswer.this, pollQuestion);
                   finish();
               }
           });
    }

    private void loadOptions() {
        // Fills and shows one slot per option, numbered from 1: the second option "Maybe" shows as
        // "2. Maybe". Slots past the option count are left as the layout defines them.
        int iLim = strings.size();
        for (int i = 0; i < iLim; i++) {
            String text = strings.get(i);
            options.get(i).setText((i + 1) + ". " + text);
            wrappers.get(i).setVisibility(View.VISIBLE);
        }
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A missing, empty or literal "null" title falls back to the app name; the subtitle
            // likewise falls back to a string resource.
            if (this.title == null || this.title.length() == 0 ||
                this.title.equalsIgnoreCase("null")) {
                this.title = getString(R.string.app_name);
            }
            if (this.subtitle == null || this.subtitle.length() == 0 ||
                this.subtitle.equalsIgnoreCase("null")) {
                this.subtitle = getString(R.string.messaging_presence_online);
            }
            actionBar.setTitle(this.title);
            actionBar.setSubtitle(this.subtitle);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the four slot ids change the selection; any other view leaves it unchanged but
        // still restyles.
        switch (v.getId()) {
            case R.id.wrapperPollOption1:
                selectedIndex = 0;
                break;
            case R.id.wrapperPollOption2:
                selectedIndex = 1;
                break;
            case R.id.wrapperPollOption3:
                selectedIndex = 2;
                break;
            case R.id.wrapperPollOption4:
                selectedIndex = 3;
                break;
            default:
                break;
        }
        markSelection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //Interface
    public interface KEYS {
        String POLL_QUESTION      = "POLL_QUESTION";
        String ACTION_BAR_TITLE   = "ACTION_BAR_TITLE";
        String ACTION_BAR_SUBTITLE = "ACTION_BAR_SUBTITLE";
    }
}
