/*
 * Shows the About page: it sets the action bar title, logs the page view, links to the site screen
 * and fills in the version number. Setup is split by lifecycle, with the title and analytics done
 * in onCreate and the views wired once the layout has been inflated.
 */
package com.weltevia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.activities.SiteActivity;
import com.weltevia.utilities.AnalyticsUtil;

public class AboutFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be an AppCompatActivity. The title is set only
        // when that activity actually has an action bar.
        ActionBar actBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actBar != null)
            actBar.setTitle(R.string.settings_page_item_about);

        // The page view is logged once each time the fragment is created, not each time its view
        // is rebuilt.
        AnalyticsUtil.logPageOpened("About_Page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.about_page, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // on click open the site page
        TextView tvVisitSite = (TextView)v.findViewById(R.id.tvVisitSite);
        // Tapping the link opens the in-app site screen on top of the current activity.
        tvVisitSite.setOnClickListener((view) -> {
            Intent intent = new Intent(getActivity(), SiteActivity.class);
            startActivity(intent);
        });

        TextView tvVersionNumber = (TextView)v.findViewById(R.id.tv_version_number);
        // the build flavor; every known flavor shows the same version
        switch ("kenko") {
            case "infinity":
            case "aarti":
            case "kenko":
                // A string that matched none of these cases would leave whatever text the layout
                // already defines.
                tvVersionNumber.setText("1.0.5.1");
                break;
        }
    }
}
