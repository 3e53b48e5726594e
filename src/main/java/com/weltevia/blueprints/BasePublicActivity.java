package com.weltevia.blueprints;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens shown before sign-in (splash, log-in, verification, password). They need
 * no chat service, so this adds nothing to AppCompatActivity.
 */
public class BasePublicActivity extends AppCompatActivity {
}
