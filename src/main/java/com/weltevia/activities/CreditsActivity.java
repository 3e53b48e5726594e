package com.weltevia.activities;

import com.weltevia.R;
import com.weltevia.constants.Urls;
import com.weltevia.preferences.UserPreferences;

import java.util.Locale;

/**
 * The user's data credits page, a web page of the server. Its "kenko://" links go to
 * HomeActivity.
 */
public class CreditsActivity extends WebViewActivity {

    @Override
    protected String getPageTitle() {
        return getString(R.string.credits_page_title);
    }

    /**
     * Built like the data gate page: the token goes straight after the end point, then lang and
     * release=2.
     */
    @Override
    protected String getUrl() {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        return Urls.getCreditsEndPoint() + new UserPreferences(this).getToken() + "&lang=" + lang + "&release=2";
    }

    public void handleSSUrl(String url) {
        openInHome(this, url);
    }
}
