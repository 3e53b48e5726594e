package com.weltevia.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.fragments.FragmentChooseChat;
import com.weltevia.fragments.FragmentChooseContact;

/**
 * Picks the recipient of a forward or of a shared PDF from two tabs, recent chats and contacts.
 * The tab fragments return the chosen Conversation as "RECIPIENT" with RESULT_OK.
 */
public class ActivityChooseRecipient extends BaseActivity {

    public static final String ACTION_PDF_SHARE = "com.weltevia.PDF_SHARE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_view_pager);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(isPdfShare() ? R.string.choose_recipient_title_share_pdf : R.string.choose_recipient_title_forward);
        }

        ActivityChooseMultiCastTargets.Adapter adapter = new ActivityChooseMultiCastTargets.Adapter(getSupportFragmentManager());
        adapter.addFragment(new FragmentChooseChat(), getString(R.string.choose_recipient_tab_chats));
        adapter.addFragment(new FragmentChooseContact(), getString(R.string.choose_recipient_tab_contacts));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * True when started to share a PDF (HomeActivity), false for a forward.
     */
    public boolean isPdfShare() {
        return ACTION_PDF_SHARE.equals(getIntent().getAction());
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
