package com.weltevia.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.squareup.picasso.Picasso;

/**
 * Shows one image full screen; "IMAGE" is its URL (a channel feed image).
 */
public class ImageViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Picasso.with(this)
                .load(getIntent().getStringExtra("IMAGE"))
                .error(R.drawable.avatar_empty)
                .into((ImageView) findViewById(R.id.ivImage));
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
