package com.weltevia.activities;

import com.weltevia.R;
import com.weltevia.constants.Urls;

/**
 * The terms of use, opened from the last sign-up page.
 */
public class TermsActivity extends WebViewActivity {

    @Override
    protected String getPageTitle() {
        return getString(R.string.terms_page_title);
    }

    @Override
    protected String getUrl() {
        return Urls.getTermsURL();
    }
}
