package com.weltevia.activities;

import com.weltevia.R;
import com.weltevia.constants.Urls;

/**
 * The company's web site, opened from the About page.
 */
public class SiteActivity extends WebViewActivity {

    @Override
    protected String getPageTitle() {
        return getString(R.string.site_page_title);
    }

    @Override
    protected String getUrl() {
        return Urls.getSiteURL();
    }
}
