/*
 * Lets the user pick a date range, by default from thirty days ago up to now, and broadcasts it to
 * MessagesSyncStarterReceiver to start restoring messages. The two date listeners and the restore
 * button share the calendars and timestamp fields. A non-cancelable horizontal progress dialog is
 * filled in by update broadcasts and dismissed by a completion broadcast, after which a resumed
 * fragment pops itself off the back stack. onCreate must run before onViewCreated, because it
 * creates the calendars and the dialog that the views and click handlers read.
 */
package com.weltevia.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.receivers.MessagesSyncStarterReceiver;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class RestoreFragment extends BaseFragment {
    Button btnRestore;
    TextView tvFromDate, tvToDate;
    private ActionBar actionBar;
    private AppCompatActivity parentActivity;
    /**
     * Holds the picked "to" day; the "to" picker reopens on this calendar's current date.
     */
    private Calendar max_cal;
    private Calendar min_cal;
    /**
     * Range bounds in milliseconds sent with the restore broadcast. Until a date is picked they
     * are exact instants from onCreate, not day boundaries.
     */
    private long max_timestamp;
    private long min_timestamp;
    private ProgressDialog pd;

    /**
     * The upper bound is the end of the picked day, so the whole day is restored.
     */
    DatePickerDialog.OnDateSetListener maxPicked = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            max_cal.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
            max_cal.set(Calendar.MILLISECOND, 999);

            max_timestamp = max_cal.getTimeInMillis();

            tvToDate.setText(DateUtils.getDateNumerical(new Date(max_cal.getTimeInMillis())));
        }
    };
    /**
     * The lower bound is the start of the picked day.
     */
    DatePickerDialog.OnDateSetListener minPicked = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            min_cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            min_cal.set(Calendar.MILLISECOND, 0);

            tvFromDate.setText(DateUtils.getDateNumerical(new Date(min_cal.getTimeInMillis())));
            min_timestamp = min_cal.getTimeInMillis();
        }
    };

    /**
     * Registered from onCreate to onDestroy, so a sync that ends while the screen is paused still
     * dismisses the dialog. Only a resumed fragment pops itself; otherwise the page stays until Back.
     */
    BroadcastReceiver syncCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pd.dismiss();
            if (isResumed()) {
                done();
            }
        }
    };
    BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to -1 when they are absent from the update intent.
            int total = intent.getIntExtra("total", -1);
            int current = intent.getIntExtra("current", -1);

            if (pd != null) {
                pd.setMax(total);
                // Adds one to current, so an update with current 4 and total 10 shows 5 of 10.
                pd.setProgress(current + 1);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restore, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        btnRestore = (Button) v.findViewById(R.id.btnRestore);
        tvFromDate = (TextView) v.findViewById(R.id.tvFromDate);
        tvToDate = (TextView) v.findViewById(R.id.tvToDate);

        // Shows the default range set in onCreate until the user picks other dates.
        tvFromDate.setText(DateUtils.getDateNumerical(new Date(min_cal.getTimeInMillis())));
        tvToDate.setText(DateUtils.getDateNumerical(new Date(max_cal.getTimeInMillis())));

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown before the broadcast and cannot be cancelled, so the user
                // waits until the completion receiver dismisses it.
                pd.show();
                // Explicit intent aimed at the receiver class, carrying the two bounds as longs.
                Intent i = new Intent(parentActivity, MessagesSyncStarterReceiver.class);
                i.putExtra("min_timestamp", min_timestamp);
                i.putExtra("max_timestamp", max_timestamp);

                parentActivity.sendBroadcast(i);
            }
        });
        tvFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new DatePickerDialog(parentActivity, minPicked, min_cal.get(Calendar.YEAR), min_cal.get(Calendar.MONTH), min_cal.get(Calendar.DAY_OF_MONTH))).show();
            }
        });
        tvToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new DatePickerDialog(parentActivity, maxPicked, max_cal.get(Calendar.YEAR), max_cal.get(Calendar.MONTH), max_cal.get(Calendar.DAY_OF_MONTH))).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Restore_Page");
        parentActivity = ((AppCompatActivity) getActivity());
        actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.retrieve_page_title));
        }
        pd = new ProgressDialog(parentActivity);
        pd.setTitle(getString(R.string.dialog_title_retrieving_messages));
        pd.setMessage(getString(R.string.dialog_message_please_wait));
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);

        max_cal = Calendar.getInstance();
        min_cal = Calendar.getInstance();

        // Adding -30 days rolls back across month ends, so March 10 of a non-leap year becomes
        // February 8.
        min_cal.add(Calendar.DAY_OF_MONTH, -30);

        max_timestamp = max_cal.getTimeInMillis();
        min_timestamp = min_cal.getTimeInMillis();
        parentActivity.registerReceiver(syncCompletedReceiver, new IntentFilter("com.weltevia.broadcast.messages.synced"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver must not be unregistered twice.
        parentActivity.unregisterReceiver(syncCompletedReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The update receiver is registered only between onResume and onPause, so progress that
     * arrives while paused is not seen; the next update sets it again. Register and unregister
     * must stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        parentActivity.unregisterReceiver(syncUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only intents with this update action reach the progress receiver.
        parentActivity.registerReceiver(syncUpdateReceiver, new IntentFilter("com.weltevia.broadcast.messages.sync.update"));
    }

    /**
     * Called only from the completion receiver, and only while the fragment is resumed.
     */
    void done() {
        Toast.makeText(parentActivity, "Restore Complete", Toast.LENGTH_LONG).show();
        // Pops this page so the screen that pushed it is shown again; SettingsFragment adds it to
        // the back stack under "RestoreFragment".
        getFragmentManager().popBackStackImmediate();
    }
}
