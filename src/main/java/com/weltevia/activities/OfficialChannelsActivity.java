/*
 * Shows a searchable list of public channels fetched from the server and opens the chosen one in
 * ChannelViewActivity. onCreate reads an optional channel id and news-feed flag from the intent,
 * builds the views, then starts one request whose result is appended to channels. Every change to
 * the data or to the search text goes through filterChannels, which rebuilds filteredChannels and
 * refreshes the adapter. The list, its click handler and the adapter all read filteredChannels, so
 * list positions are positions in the filtered list. When the request completes, a channel whose
 * id matches the intent's id is opened automatically.
 */
package com.weltevia.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.CompaniesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_wrappers.ChannelWrapper;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.utilities.LogUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OfficialChannelsActivity extends BaseActivity {
    /**
     * Assigned in initializeViews; setLoadingVisibility needs it, so views must be bound before
     * any loading state is shown.
     */
    ListView lvCompanies;
    ActionBar actionBar;
    /**
     * Full server result; only appended to, by initData.
     */
    List<Channel> channels = new ArrayList<>();
    /**
     * The subset of channels whose name matches filter; the adapter and the click handler both
     * index into it.
     */
    List<Channel> filteredChannels = new ArrayList<>();
    private View wrapperLoading;
    private ImageView ivLoadingImage;
    private ChannelsAdapter channelsAdapter;
    /**
     * Null or empty means no filtering; otherwise a case-insensitive substring matched against
     * channel names.
     */
    private String filter = null;
    private MenuItem search;
    /**
     * Defaults to -1 when the extra is absent, which the check in onCompleted treats as no channel
     * to open.
     */
    private int selectedChannelId;
    private boolean openNewsFeed;

    private Channel selectedItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_accounts);
        Intent intent = getIntent();
        // Intent extras use the names defined in KEYS.
        selectedChannelId = intent.getIntExtra(KEYS.CHANNEL_ID, -1);
        openNewsFeed = intent.getBooleanExtra(KEYS.OPEN_NEWSFEED, false);
        // Order matters: initializeViews creates channelsAdapter, which filterChannels calls,
        // before loadChannelData can deliver data.
        initializeViews();
        setUpActionBar();
        loadChannelData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears the menu before inflating, so the search item is not added twice when the menu is
        // rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.company_accounts_fragment, menu);
        search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting collapses the search view, which fires onMenuItemActionCollapse
                // below; that resets the filter, so the full list comes back.
                search.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke refilters. For example, typing "gro" keeps a channel named "Farm
                // Group", and clearing the text sets filter to null so every channel shows again.
                if (query.length() > 0) {
                    filter = query;
                } else {
                    filter = null;
                }
                filterChannels();
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search view always drops the filter and restores the full list.
                filter = null;
                filterChannels();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opens a mail chooser for requesting a new channel; home finishes the activity.
            // Either way the item is still passed to the base class.
            case R.id.action_create:
                requestChannelCreate();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void requestChannelCreate() {
        // ACTION_SENDTO with a mailto URI addresses the message to the given mailbox; subject and
        // body come from string resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:contact@mail.example")); // only email acc

        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                             getString(R.string.official_channel_create_channel_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                             getString(R.string.official_channel_create_channel_body));
        startActivity(
                Intent.createChooser(
                        emailIntent, getResources()
                                .getString(R.string.share_title_create)
                ));
    }

    private void loadChannelData() {
        RequestHelper requestHelper = new RequestHelper(this);
        // The request interface is built from the builder that RequestHelper supplies.
        CompaniesApi api = requestHelper.getBuilder().create(CompaniesApi.class);

        // flatMap only unwraps the response wrapper, so onNext receives the channel list.
        api.getPublicChannels().flatMap(new Func1<ChannelWrapper, Observable<List<Channel>>>() {
            @Override
            public Observable<List<Channel>> call(ChannelWrapper channelWrapper) {
                return Observable.just(channelWrapper.getData());
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new MObserver<List<Channel>>() {
            @Override
            public void onError(Throwable e) {
                setLoadingVisibility(View.GONE);
                // The base observer's onError gets the first chance to handle the error; the
                // message is shown as a toast only when it returns false.
                if (!super.onError(e, OfficialChannelsActivity.this)) {
                    Toast.makeText(OfficialChannelsActivity.this, "Error: " + e.getMessage(),
                                   Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNext(List<Channel> channels) {
                // Adds the fetched list and shows it through the current filter.
                initData(channels);
            }

            @Override
            public void onCompleted() {
                // Data has arrived by now, so the loader is hidden and the list shown.
                super.onCompleted();
                setLoadingVisibility(View.GONE);
                // A non-positive id means no deep link was requested. This loop uses the
                // activity's channels field, the full unfiltered list.
                if (selectedChannelId > 0) {
                    for (Channel c : channels) {
                        LogUtil.log("Channel Id : " + c.getId());
                        if (c.getId() == selectedChannelId) {
                            selectedItem = c;
                            // Opens the matching channel, passing on the news-feed flag from the
                            // intent.
                            viewChannel(selectedItem, openNewsFeed);
                        }
                    }
                }
            }
        });
    }

    /**
     * Appends instead of replacing, then refilters so an active search still applies to the new
     * data.
     */
    private void initData(List<Channel> mChannels) {
        channels.addAll(mChannels);
        filterChannels();
    }

    private void setUpActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void initializeViews() {
        channelsAdapter = new ChannelsAdapter(this);
        wrapperLoading = findViewById(R.id.wrapperLoading);
        ivLoadingImage = findViewById(R.id.ivLoadingImage);

        // Glide plays the loading animation in the loading image.
        Glide.with(this).load(R.drawable.loading_anim).fitCenter().into(ivLoadingImage);
        lvCompanies = findViewById(R.id.lvCompanies);
        lvCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into the filtered list, which the adapter shows.
                selectedItem = filteredChannels.get(position);
                // Channels opened by tapping never request the news feed.
                viewChannel(selectedItem, false);
            }
        });
        lvCompanies.setAdapter(channelsAdapter);
        // The loader is shown until the request finishes or fails.
        setLoadingVisibility(View.VISIBLE);
    }

    /**
     * Only View.VISIBLE shows the loader; any other value hides it and shows the list.
     */
    private void setLoadingVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            wrapperLoading.setVisibility(View.VISIBLE);
            lvCompanies.setVisibility(View.GONE);
        } else {
            wrapperLoading.setVisibility(View.GONE);
            lvCompanies.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the tag list into one space-separated string on the channel before sending it.
     * Example: tags ["fruit", "export"] build "fruit export " and trim to "fruit export".
     */
    private void viewChannel(Channel channel, boolean openNewsFeed) {
        String tags = "";
        for (String tag : channel.getTagsList()) {
            tags += tag + " ";
        }
        channel.setTags(tags.trim());
        Intent i = new Intent(this, ChannelViewActivity.class);
        // The channel goes to ChannelViewActivity under the key "CHANNEL", along with the
        // news-feed flag.
        i.putExtra("CHANNEL", channel);
        i.putExtra(KEYS.OPEN_NEWSFEED, openNewsFeed);
        startActivity(i);
    }

    //Filtering
    private void filterChannels() {
        // Rebuilds the filtered list from scratch on every call, so it always reflects the current
        // channels and filter.
        filteredChannels.clear();
        if (filter == null || filter.length() == 0) {
            filteredChannels.addAll(channels);
        } else {
            for (Channel c : channels) {
                String name = c.getName();
                // Matching ignores case; channels with a null name are left out whenever a filter
                // is set.
                if (name != null && name.toLowerCase().contains(filter.toLowerCase())) {
                    filteredChannels.add(c);
                }
            }
        }
        // Without this, the ListView keeps drawing the old rows.
        channelsAdapter.notifyDataSetChanged();
    }

    //Interface
    public interface KEYS {
        String CHANNEL_ID   = "CHANNEL_ID";
        String OPEN_NEWSFEED = "OPEN_NEWS_FEED";
    }

    /**
     * Inner class, so it reads the activity's filteredChannels directly; counts and positions
     * follow the filtered list.
     */
    class ChannelsAdapter extends BaseAdapter {
        Context       mContext;
        LayoutInflater mInflater;

        public ChannelsAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return filteredChannels.size();
        }

        @Override
        public Channel getItem(int position) {
            return filteredChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are inflated once and their child views cached in a Holder tag; recycled rows
            // reuse the holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_company, parent, false);
                holder = new Holder();
                holder.tvSectionTitle = (TextView) convertView.findViewById(R.id.tvSectionTitle);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvSubTitle = (TextView) convertView.findViewById(R.id.tvSubTitle);
                holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
                holder.ivThumbnail = (ImageView) convertView.findViewById(R.id.ivThumbnail);
                holder.wrapperSection = convertView.findViewById(R.id.wrapperSection);
                holder.btnView = (Button) convertView.findViewById(R.id.btnView);
                holder.wrapperContent = convertView.findViewById(R.id.wrapperContent);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Channel item = getItem(position);
            holder.tvTitle.setText(item.getName());
            holder.tvSubTitle.setText(item.getCompanyName());
            holder.tvDescription.setText(item.getDescription());
            String imageUrl = item.getDisplayLogo();
            // A missing or empty logo, or the literal text "null", falls back to the group
            // placeholder; the placeholder is also shown while loading and if loading fails.
            if (imageUrl != null && imageUrl.length() != 0 && !imageUrl.equalsIgnoreCase("null")) {
                Picasso.with(mContext).load(imageUrl).placeholder(R.drawable.placeholder_group)
                       .error(R.drawable.placeholder_group).fit().centerInside()
                       .into(holder.ivThumbnail);
            } else {
                Picasso.with(mContext).load(R.drawable.placeholder_group).fit().
                        centerCrop().into(holder.ivThumbnail);
            }
            // Resets the content background, since recycled rows are reused.
            holder.wrapperContent.setBackgroundResource(0);
            // The section header appears only above the first row of the current filtered list, so
            // the first match always carries the "recommended" heading.
            if (position == 0) {
                holder.wrapperSection.setVisibility(View.VISIBLE);
                holder.tvSectionTitle.setText(getString(R.string.official_account_recommended));
                holder.tvSectionTitle.setTypeface(null, Typeface.BOLD);
            } else {
                holder.wrapperSection.setVisibility(View.GONE);
            }
            return convertView;
        }

        class Holder {
            TextView  tvTitle;
            TextView  tvSubTitle;
            TextView  tvDescription;
            ImageView ivThumbnail;
            View      wrapperSection;
            View      wrapperContent;
            TextView  tvSectionTitle;
            Button    btnView;
        }
    }
}
