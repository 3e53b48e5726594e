package com.weltevia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.fragments.DataGateFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * The data gate web page on its own screen (opened after the intro tutorial), hosting
 * DataGateFragment. The page's trade-form links open the buy or sell form here; its other
 * "kenko://" links go to HomeActivity.
 */
public class DataGateActivity extends BaseActivity {

    private DataGateFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.drawer_item_4);
        }
        if (savedInstanceState == null) {
            fragment = new DataGateFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            fragment = (DataGateFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * "kenko://trade-form/channel/product" asks whether to buy or sell, as HomeActivity does for
     * the same page.
     */
    public void handleSSUrl(String url) {
        if (url.startsWith("kenko://trade-form/")) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            List<String> params = Uri.parse(url).getPathSegments();
            if (params.size() > 1) {
                String product = params.get(params.size() - 1);
                int channelId = -1;
                try {
                    channelId = Integer.valueOf(params.get(params.size() - 2));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showOptionBuySell(product, channelId);
            }
        } else {
            WebViewActivity.openInHome(this, url);
        }
    }

    private void showOptionBuySell(String product, int channelId) {
        new AlertDialog.Builder(this, R.style.YearMonthPicker)
                .setTitle(getString(R.string.do_you_want_to_buy_or_sell))
                .setNegativeButton(getString(R.string.market_buy), (dialog, which) -> fragment.findSuppliers(product, channelId))
                .setPositiveButton(getString(R.string.market_sell), (dialog, which) -> fragment.findBuyers(product, channelId))
                .show();
    }

    @Override
    public void onBackPressed() {
        // The fragment first offers Back to the page, as in HomeActivity.
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's file chooser result (WebViewChromeClient.KEYS.FILECHOOSER_RESULT).
        if (requestCode == 1234) {
            fragment.linkWebViewFile(data != null && resultCode == RESULT_OK ? data.getData() : null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the screen; Back stays with the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
