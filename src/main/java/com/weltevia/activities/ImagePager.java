package com.weltevia.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.FileSystemManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Swipes through the images of a one-to-one chat ("TargetContact", the contact's
 * CombinedPhoneNumber), starting at the tapped one ("MessageId"). The image counterpart of
 * QuotePager.
 */
public class ImagePager extends BaseActivity {

    private List<SSMessage> images;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        images = DB.getImageMessages(this, getIntent().getStringExtra("TargetContact"));
        int messageId = getIntent().getIntExtra("MessageId", -1);
        int start = 0;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).Id == messageId) {
                start = i;
                break;
            }
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        pager.setCurrentItem(start);
        showPosition(start);
    }

    /**
     * Subtitle counting from 1, e.g. "3/7".
     */
    private void showPosition(int position) {
        if (actionBar != null) {
            actionBar.setSubtitle((position + 1) + "/" + images.size());
        }
    }

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The body is the image's server path. The local copy ("image_" + file name), kept when
         * it was sent or downloaded, is shown when present, as in the chat list.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(ImagePager.this);
            String url = images.get(position).Body;
            String[] split = url.split("/");
            File local = new File(FileSystemManager.getImageDirectoryPath(ImagePager.this) + "image_" + split[split.length - 1]);
            Picasso picasso = Picasso.with(ImagePager.this);
            (local.exists() ? picasso.load(local) : picasso.load(DeveloperControl.getS3Url(ImagePager.this) + url))
                    .error(R.drawable.avatar_empty)
                    .into(iv);
            container.addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
