/*
 * Shows editable base, ejabberd and image host values, prefilled from DeveloperControl, and writes
 * edits to UserPreferences on save. Saving then pops this fragment off the back stack. A second
 * button clears popup preferences and sets tooltip flags 1, 3, 4 and 5 to true.
 */
package com.weltevia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.preferences.PopupPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeveloperControl;

/**
 * Lets developers change server hosts and reset popups and tooltips.
 */

public class DeveloperControlFragment extends Fragment {

    /**
     * Assigned in onCreate, which runs before onViewCreated, so the prefill and the save handler
     * can use it.
     */
    private AppCompatActivity parentActivity;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_developer_controls,container,false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final EditText etPython=(EditText) v.findViewById(R.id.etPython);
        final EditText etEjabberd=(EditText) v.findViewById(R.id.etEjabberd);
        final EditText etImage=(EditText) v.findViewById(R.id.etImage);

        etPython.setText(DeveloperControl.getBaseUrl(parentActivity));
        etEjabberd.setText(DeveloperControl.getEjabberdHost(parentActivity));
        etImage.setText(DeveloperControl.getImageUrl(parentActivity));

        // Saves all three fields exactly as typed, empty text included, then leaves the screen at
        // once via popBackStackImmediate.
        v.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPreferences pm=new UserPreferences(parentActivity);
                pm.setBASE_URL(etPython.getText().toString());
                pm.setIMAGE_URL(etImage.getText().toString());
                pm.setEJABBERD_HOST(etEjabberd.getText().toString());
                Toast.makeText(parentActivity, "Updated", Toast.LENGTH_LONG).show();
                getFragmentManager().popBackStackImmediate();
            }
        });

        v.findViewById(R.id.btnResetPopups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Stays on this screen after resetting, and no toast is shown.
              PopupPreferences pp=new PopupPreferences(getActivity());
                pp.clearPopupPreferences();

                UserPreferences pm=new UserPreferences(getActivity());
                pm.setTooltip1(true);
                pm.setTooltip3(true);
                pm.setTooltip4(true);
                pm.setTooltip5(true);

            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged once per fragment creation, not on each resume.
        AnalyticsUtil.logPageOpened("Developer_Page");
        parentActivity=(AppCompatActivity)getActivity();
    }
}
