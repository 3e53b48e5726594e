/*
 * Shows the user's conversation list on the home screen, backed by the local database, with
 * search, per-row delete actions and a pinned ordering for admins. Each resume registers for
 * update broadcasts and calls loadData. loadData reloads conversations, rebuilds the name map that
 * search uses, attaches display metadata, reapplies the filter, and asks sync receivers to fetch
 * contacts or channels that are not stored locally. The adapter reads filteredConversations
 * directly, so every change to that list is followed by notifyDataSetChanged. Tapping a row, a
 * constructor target or redirect arguments each lead to the P2P or channel message screens.
 */
package com.weltevia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.weltevia.R;
import com.weltevia.activities.ChannelMessagesActivity;
import com.weltevia.activities.ChooseContactActivity;
import com.weltevia.activities.FlaggedConversationsActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.P2PMessagesActivity;
import com.weltevia.activities.WebViewActivity;
import com.weltevia.adapters.ConversationsAdapter;
import com.weltevia.blueprints.App;
import com.weltevia.constants.Urls;
import com.weltevia.holders.ConversationMetadata;
import com.weltevia.preferences.PinPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.react_native.activities.ChannelsListActivity;
import com.weltevia.receivers.MultiProfileSyncStarterReceiver;
import com.weltevia.receivers.SingleChannelSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.Group;
import com.weltevia.storage.models.messages.GroupMember;
import com.weltevia.utilities.AccessHelper;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by HomeActivity, because onCreate casts getActivity() to it and later calls its
 * tooltip, drawer and page-logging methods.
 */
public class ChatsFragment extends Fragment {

    /**
     * Built in onViewCreated over filteredConversations, so it displays exactly that list and
     * needs notifyDataSetChanged after each change to it.
     */
    private ConversationsAdapter conversationsAdapter;
    private ListView lvConversations;
    /**
     * Every conversation read from the database by the last loadData, in the order
     * DB.getConversations returned them.
     */
    private List<Conversation> conversations = new ArrayList<Conversation>();
    /**
     * The subset of conversations that matches the current filter, with pinned entries moved to
     * the front for admins; row positions from the list view index into this list.
     */
    private List<Conversation> filteredConversations = new ArrayList<Conversation>();

    // Name of contact/group/channel by conversation id
    private Map<Integer, String> conversationNameMap = new HashMap<>();

    private HomeActivity parentActivity = null;
    /**
     * Null means no search is active; onQueryTextChange stores null instead of an empty string.
     */
    private String filter = null;
    /**
     * Kept so the submit handler can collapse the search view.
     */
    private MenuItem search = null;
    /**
     * Read from the drawer's first item label in onCreate and applied to the action bar on every
     * resume.
     */
    private String title = "";

    /**
     * Fragment arguments; when they carry the REDIRECTION flag, onCreate opens a P2P chat with an
     * attached URI.
     */
    private Bundle args;

    /**
     * Set only by the contact constructor; onCreate opens that chat once, then clears the field.
     */
    private User targetContact = null;
    /**
     * Set only by the channel constructors; handled like targetContact.
     */
    private Channel targetChannel = null;
    /**
     * Sent as the CHANNEL_INFO extra whenever a channel screen is opened from this fragment.
     */
    private boolean openChannelInfo = false;

    private ActionBar actBar;

    /**
     * Provides the tooltip flag, the current user's id and the token used for the web channel
     * page.
     */
    private UserPreferences pm;

    public ChatsFragment() {
    }

    @SuppressLint("ValidFragment")
    public ChatsFragment(User targetContact) {
        this.targetContact = targetContact;
    }

    @SuppressLint("ValidFragment")
    public ChatsFragment(Channel channel) {
        targetChannel = channel;
    }

    @SuppressLint("ValidFragment")
    public ChatsFragment(Channel channel, boolean openNewsFeed) {
        this(channel);
        // The flag is inverted, so passing openNewsFeed true sends CHANNEL_INFO false, and passing
        // false asks the channel screen for its info view.
        openChannelInfo = !openNewsFeed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later call on parentActivity depends on this cast, so it fails at once if the host
        // is not a HomeActivity.
        parentActivity = (HomeActivity) getActivity();

        actBar = parentActivity.getSupportActionBar();
        args = getArguments();

        AnalyticsUtil.logPageOpened("Chats_Page");

        setHasOptionsMenu(true);
        title = parentActivity.getResources().getString(R.string.drawer_item_1);

        pm = new UserPreferences(parentActivity);

        // The tooltip is positioned only by a vertical offset from resources; the x argument is
        // null.
        if (pm.getTooltip2()) {
            int y = (int) getResources().getDimension(R.dimen.tooltip_y);
            parentActivity.showTooltip(null, y, R.string.tooltip_2, R.drawable.tooltip_2, "tooltip2");
            LogUtil.log("Showing tooltip 2");
        } else {
            LogUtil.log("Not showing tooltip 2");
        }

        // At most one start path runs, in this order: a contact target, then a channel target,
        // then redirect arguments.
        if(targetContact != null) {
            openP2PMessage(targetContact);
            // Cleared after opening so the object is not kept after use.
            targetContact = null;
        } else if(targetChannel != null) {
            openChannelMessages(targetChannel);
            targetChannel = null;
        } else if(args != null) {
            // Redirection needs both the flag and the serialized conversation plus URI; if either
            // of the last two is missing, nothing is opened.
            boolean redirection = args.getBoolean(KEYS.REDIRECTION);
            if(redirection) {
                Conversation c = (Conversation) args.getSerializable(KEYS.CONVERSATION);
                Uri uri = args.getParcelable(KEYS.URI);
                if(uri != null && c != null) {
                    // Only P2P conversations can receive the URI. Other categories show a short
                    // error toast, and a P2P conversation whose contact is not stored locally does
                    // nothing.
                    if(c.getCategory() == Conversation.CATEGORIES.P2P) {
                        User selectedContact = DB.getContactById(parentActivity, c.getReferenceId());
                        if(selectedContact != null){
                            Intent i = new Intent(parentActivity, P2PMessagesActivity.class);
                            i.putExtra("CONTACT", selectedContact);
                            // The URI is passed under PDF_URI so the chat screen receives it along
                            // with the contact.
                            i.putExtra("PDF_URI", uri);
                            startActivity(i);
                        }
                    } else {
                        Toast.makeText(parentActivity, "error", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        parentActivity.logPage("chat-page");

        // Every action below leads to the same receiver, which simply calls loadData. Registration
        // happens on resume so the list refreshes only while the fragment is visible.
        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(broadcastReceived,
                new IntentFilter("MessageReceived"));

        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(broadcastReceived,
                new IntentFilter("com.weltevia.ACTION_GROUPS_UPDATED"));

        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(broadcastReceived,
                new IntentFilter("com.weltevia.ACTION_GROUP_DELETED"));

        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(broadcastReceived,
                new IntentFilter("com.weltevia.ACTION_CHANNEL_FEED"));

        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(broadcastReceived,
                new IntentFilter("com.weltevia.ACTION_CHANNELS_SYNCED"));

        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(broadcastReceived,
                new IntentFilter("com.weltevia.broadcast.multi.profile.synced"));

        // This action is registered on the activity context rather than the local broadcast
        // manager, so it can arrive from any sender and must be unregistered separately in
        // onPause.
        getActivity().registerReceiver(broadcastReceived,
                new IntentFilter("com.weltevia.broadcast.profile.synced"));

        if(actBar != null) {
            actBar.setTitle(title);
        }

        // Runs on every resume, which also means the list is refreshed when returning from a chat
        // screen.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This unregister call and the one below pair with the two kinds of registration in
        // onResume; Context.unregisterReceiver throws if the receiver was never registered there.
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(broadcastReceived);
        parentActivity.unregisterReceiver(broadcastReceived);
    }

    /**
     * Requests sync for conversations whose contact or channel is not stored locally, but only
     * when the app reports it is online.
     */
    private void updateMissingProfiles() {
        if(((App)parentActivity.getApplication()).isOnline()) {
            int size = conversations.size();
            // Missing contacts are collected so one broadcast can request them all, while missing
            // channels get one broadcast each inside the loop.
            ArrayList<Integer> userIds = new ArrayList<>();

            for(int i = 0; i < size; i++) {
                // An exception thrown for one conversation is caught and ignored, so the loop
                // still checks the rest.
                try {
                    Conversation conv = conversations.get(i);
                    if(conv.getCategory() != Conversation.CATEGORIES.GROUP) {
                        if(conv.getCategory() == Conversation.CATEGORIES.P2P) {
                            // Load P2P Users
                            int userId = conv.getReferenceId();
                            // Reference ids below 1 are skipped and never requested.
                            if(userId >= 1) {
                                User c = DB.getContactById(parentActivity, userId);
                                if(c == null) {
                                    userIds.add(userId);
                                }
                            }
                        } else if(conv.getCategory() == Conversation.CATEGORIES.OA) {
                            // Load Channels
                            int channelId = conv.getReferenceId();
                            if(channelId >= 1) {
                                Channel channel = DB.getChannelById(parentActivity, channelId);
                                if(channel == null) {
                                    Intent k = new Intent(parentActivity, SingleChannelSyncStarterReceiver.class);
                                    k.putExtra("CHANNEL_ID", channelId);
                                    parentActivity.sendBroadcast(k);
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                }
            }

            // The batch broadcast is sent only when at least one contact is missing, for example
            // USER_IDS [12, 40] when those two contacts are absent.
            if(userIds.size() > 0){
                Intent i1 = new Intent(getActivity(), MultiProfileSyncStarterReceiver.class);
                i1.putIntegerArrayListExtra("USER_IDS", userIds);
                getActivity().sendBroadcast(i1);
            }
            // Triggers onPrepareOptionsMenu, which sets menu item visibility again.
            parentActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position is taken from filteredConversations because the list view shows that list;
        // indexing conversations would pick the wrong row whenever a filter or pin order is
        // active.
        final Conversation conversation = filteredConversations.get(info.position);

        switch(item.getItemId()) {
            // The ids 8001 and 8002 are the ones onCreateContextMenu adds, linking each menu entry
            // to its handler.
            case 8001:
                deleteConversation(conversation);
                break;
            case 8002:
                deleteGroupMessages(conversation);
                break;
        }
        // The super result is returned whichever item was picked.
        return super.onContextItemSelected(item);
    }

    private void deleteGroupMessages(final Conversation conversation) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity);
        // On confirmation, the conversation, the group's member rows and the group row are deleted
        // by the same reference id, then the item is dropped from memory and the filter is
        // reapplied so the adapter refreshes.
        alertBuilder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                DB.deleteConversationByReferenceId(parentActivity, conversation.getReferenceId());
                DB.deleteGroupMembersByGroupId(parentActivity, conversation.getReferenceId());
                DB.deleteGroupByGroupId(parentActivity, conversation.getReferenceId());
                conversations.remove(conversation);
                filterConversations();
        });
        alertBuilder.setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());
        alertBuilder.setTitle(getString(R.string.dialog_confirm_deletion));
        alertBuilder.setMessage(getString(R.string.dialog_message_confirm_deletion_text));
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        Button dialogButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button is looked up only after show(), because AlertDialog creates its
        // buttons when the dialog is shown.
        dialogButton.setTextColor(Color.RED);
    }

    private void deleteConversation(final Conversation conversation) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity);
        // Only confirming deletes anything. The database row goes first, then the in-memory entry,
        // and filterConversations rebuilds the visible list and notifies the adapter.
        alertBuilder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                DB.deleteConversation(parentActivity, conversation);
                conversations.remove(conversation);
                filterConversations();
        });
        alertBuilder.setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());
        alertBuilder.setTitle("Confirm deletion");
        alertBuilder.setMessage("This will delete all messages within the conversation. Do you wish to proceed?");
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        Button dialogButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton.setTextColor(Color.RED);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Conversation conversation = filteredConversations.get(info.position);
        // Group rows offer message deletion only to a member whose role is -1, or to any member
        // when the stored group has ownerId 0. Non-members and other roles get no menu items.
        if (conversation.getCategory() == Conversation.CATEGORIES.GROUP) {
            // Add delete group messages
            GroupMember selfRole = DB.getGroupMemberByUserId(
                    parentActivity, conversation.getReferenceId(), (new UserPreferences(parentActivity)).getId()
            );
            Group group = DB.getGroupById(parentActivity, conversation.getReferenceId());
            if ((selfRole != null) && ((selfRole.role == -1) || (group != null && group.ownerId == 0))) {
                menu.add(0, 8002, 0,
                        getString(R.string.context_menu_item_delete_group_messages));
            }
        } else {
            // Every non-group conversation gets the plain delete entry.
            menu.add(0, 8001, 0, "Delete Conversation");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The loading views are looked up before setLoadingVisibility runs at the end of this
        // method, which needs both them and the list view.
        wrapperLoading = v.findViewById(R.id.wrapperLoading);
        ivLoadingImage = (ImageView)v.findViewById(R.id.ivLoadingImage);
        Glide.with(this).load(R.drawable.loading_anim).into(ivLoadingImage);
        lvConversations = (ListView)v.findViewById(R.id.lvConversations);
        registerForContextMenu(lvConversations);
        // The adapter is given the filteredConversations list itself, so later clear and add calls
        // on it change what is displayed.
        conversationsAdapter = new ConversationsAdapter(parentActivity, getLayoutInflater(savedInstanceState), filteredConversations);
        lvConversations.setAdapter(conversationsAdapter);
        lvConversations.setOnItemClickListener((parent, view, position, id) -> {
            // Position indexes filteredConversations, the list the adapter shows.
            Conversation item = (Conversation) filteredConversations.get(position);
            // Group rows do nothing on tap; a P2P row with no local contact is ignored, and a
            // channel row with no local channel shows an error toast.
            if (item.getCategory() == Conversation.CATEGORIES.P2P) {
                User selectedContact = DB.getContactById(parentActivity, item.getReferenceId());
                openP2PMessage(selectedContact);
            } else if (item.getCategory() == Conversation.CATEGORIES.OA) {
                Channel channel = DB.getChannelById(parentActivity, item.getReferenceId());
                openChannelMessages(channel);
            }
        });
        v.findViewById(R.id.tvOfficialChannels).setOnClickListener(v1 -> {
            // The build flavor decides which page lists the official channels
            switch ("flavor_a") {
                case "flavor_a":
                case "flavor_b":
                case "flavor_main":
                    openChannelsPage();
                    break;
                case "flavor_c":
                    openOCPage();
                    break;
            }
        });
        // The spinner stays up until loadData first finds the list hidden and swaps the two views.
        setLoadingVisibility(View.VISIBLE);
    }

    private View wrapperLoading;
    private ImageView ivLoadingImage;
    /**
     * Any value other than VISIBLE hides the spinner and shows the list; the two views are never
     * visible together.
     */
    private void setLoadingVisibility(int visibility) {
        if(visibility == View.VISIBLE) {
            wrapperLoading.setVisibility(View.VISIBLE);
            lvConversations.setVisibility(View.GONE);
        } else {
            wrapperLoading.setVisibility(View.GONE);
            lvConversations.setVisibility(View.VISIBLE);
        }
    }

    private void openChannelMessages(Channel channel) {
        if(channel == null) {
            Toast.makeText(parentActivity, "error", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(parentActivity, ChannelMessagesActivity.class);
            i.putExtra("CHANNEL", channel);
            // Carries the flag set by the two-argument constructor, which is false when the
            // fragment was built any other way.
            i.putExtra("CHANNEL_INFO", openChannelInfo);
            startActivity(i);
        }
    }

    private void openChannelsPage(){
        Intent i = new Intent(parentActivity, ChannelsListActivity.class);
        startActivity(i);
    }

    private void openOCPage(){
        Intent i = new Intent(parentActivity, WebViewActivity.class);
        i.putExtra("TITLE", getString(R.string.app_name));
        // The page URL is built from a fixed channel id and the stored user token.
        i.putExtra("URL", Urls.getChannelDetailURL(112, pm.getToken()));
        startActivity(i);
    }

    private void openP2PMessage(User contact) {
        // A null contact is ignored without any message.
        if(contact != null) {
            Intent i = new Intent(parentActivity, P2PMessagesActivity.class);
            i.putExtra("CONTACT", contact);
            startActivity(i);
        }
    }

    private void newQuote() {
        Intent i = new Intent(getActivity(), ChooseContactActivity.class);
        // The result comes back in onActivityResult under the same request code.
        startActivityForResult(i, KEYS.CHOOSE_CONTACT);
    }

    /**
     * The order matters. The names must be mapped before filtering, because the filter reads
     * conversationNameMap. Metadata is attached before the adapter is notified, and profile sync
     * runs after, using the reloaded list.
     */
    private void loadData() {
        conversations.clear();
        conversations.addAll(DB.getConversations(getActivity()));
        mapConversationNames();
        generateMetadata();
        filterConversations();
        conversationsAdapter.notifyDataSetChanged();
        updateMissingProfiles();
        // Hides the spinner only on the first load after the view is created; later loads find the
        // list already visible.
        if(lvConversations.getVisibility() == View.GONE) {
            setLoadingVisibility(View.GONE);
        }
    }

    /**
     * Loads all contacts, groups and followed channels once, then attaches display metadata to
     * each conversation by matching its reference id in the list for its category.
     */
    private void generateMetadata() {

        List<User> users = DB.getContacts(parentActivity);
        List<Group> groups = DB.getGroups(parentActivity);
        List<Channel> channels = DB.getFollowedChannels(parentActivity);
        List<Integer> missingUserIds = new ArrayList<>();
        List<Integer> missingGroupIds = new ArrayList<>();
        List<Integer> missingChannelIds = new ArrayList<>();
        for (Conversation c : conversations) {
            // A conversation whose category is not 1, 2 or 3, or whose reference is not found,
            // keeps this empty metadata object.
            ConversationMetadata metadata = new ConversationMetadata();
            int index;
            switch (c.getCategory()) {
                case 1:
                    // A probe object holding only the reference id is passed to indexOf, so
                    // finding a match depends on how the model's equals compares it.
                    User u = new User(); // Have to check in case user is deleted
                    u.Id = c.getReferenceId();
                    index = users.indexOf(u);
                    if (index >= 0) {
                        u = users.get(index);
                        metadata = u.getConversationMetadata(parentActivity);
                    } else {
                        missingUserIds.add(u.Id);
                    }
                    break;
                case 2:
                    Group g = new Group();
                    g.id = c.getReferenceId();
                    index = groups.indexOf(g);
                    if (index >= 0) {
                        g = groups.get(index);
                        metadata = g.getConversationMetadata(parentActivity);
                    } else {
                        LogUtil.log("Group Missing : " + c);
                        missingGroupIds.add(g.id);
                    }
                    break;
                case 3:
                    Channel ch = new Channel();
                    ch.setId(c.getReferenceId());
                    // Only followed channels are searched, so a conversation with an unfollowed
                    // channel gets empty metadata.
                    index = channels.indexOf(ch);
                    if (index >= 0) {
                        ch = channels.get(index);
                        metadata = ch.getConversationMetadata(parentActivity);
                    } else {
                        missingChannelIds.add(ch.getId());
                    }
                    break;
            }
            c.setMetadata(metadata);
        }
    }

    /**
     * Fills the search name for each conversation id by looking up its contact, group or channel.
     * Entries are only added or overwritten, and conversations whose reference is not stored get
     * no entry.
     */
    private void mapConversationNames() {
        for (Conversation c : conversations) {
            if (c.getCategory() == Conversation.CATEGORIES.P2P) {
                User u = DB.getContactById(parentActivity, c.getReferenceId());
                if (u != null) {
                    // The first and last names are joined with nothing between them, so a search
                    // for a full name with a space will not match.
                    conversationNameMap.put(c.Id, u.FirstName + u.LastName);
                }
            } else if (c.getCategory() == Conversation.CATEGORIES.GROUP) {
                Group g = DB.getGroupById(parentActivity, c.getReferenceId());
                if (g != null) {
                    conversationNameMap.put(c.Id, g.name);
                }
            } else if (c.getCategory() == Conversation.CATEGORIES.OA) {
                Channel channel = DB.getChannelById(parentActivity, c.getReferenceId());
                if (channel != null) {
                    conversationNameMap.put(c.Id, channel.getName());
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; cancelling the contact picker leaves the screen as
        // it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case KEYS.CHOOSE_CONTACT: {
                    // The picker returns the contact as a serializable extra under "Contact"; a
                    // null value opens nothing.
                    User target = (User) data.getSerializableExtra("Contact");
                    openP2PMessage(target);
                }
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already in the menu before inflating, so the search and action items
        // appear only once.
        menu.clear();

        inflater.inflate(R.menu.menu_conversations_fragment, menu);
        search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapsing the view fires the collapse listener below, which clears the filter
                // and restores the full list.
                search.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // The filter is reapplied on every keystroke; an empty query resets it to null so
                // all conversations show.
                if (query.length() > 0) {
                    filter = query;
                } else {
                    filter = null;
                }
                filterConversations();
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing search always drops the filter, even if text was typed.
                filter = null;
                filterConversations();
                return true;
            }
        });
    }

    /**
     * Rebuilds the visible list from conversations, keeping only those whose mapped name contains
     * the filter, ignoring case. For example, filter "an" keeps a conversation named "Anna" and
     * drops one with no name entry.
     */
    private void filterConversations() {
        filteredConversations.clear();
        if (filter == null || filter.length() == 0) {
            filteredConversations.addAll(conversations);
        } else {
            for (Conversation c : conversations) {
                String name = conversationNameMap.get(c.Id);
                if (name != null) {
                    if (name.toLowerCase().contains(filter.toLowerCase())) {
                        filteredConversations.add(c);
                    }
                }
            }
        }

        // Only admins get pinned conversations moved to the top; everyone else sees the database
        // order.
        if(AccessHelper.isAdmin(parentActivity)) {
            sortPinnedConversations();
        }

        conversationsAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the pinned conversations in the visible list to the front, keeping their relative
     * order. With [A, B, C, D] and B and D pinned, temp is [B, D]; moving D first gives [D, A, B,
     * C], then moving B gives [B, D, A, C].
     */
    private void sortPinnedConversations() {
        List<Integer> pinned = (new PinPreferences(parentActivity)).getPinnedConversations();
        List<Conversation> temp = new ArrayList<>();
        for(Conversation c : filteredConversations) {
            if(pinned.contains(c.Id)) {
                temp.add(c);
            }
        }
        // The loop walks backwards because each item is inserted at index 0, so the last one moved
        // ends up first.
        for(int i = temp.size()-1; i >= 0; i--) {
            Conversation c = temp.get(i);
            // Marks each moved conversation as pinned, presumably for the adapter's display;
            // entries are never unmarked here.
            c.isPinned = true;
            filteredConversations.remove(c);
            filteredConversations.add(0, c);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean isAdmin = AccessHelper.isAdmin(parentActivity);

        // If any item is missing, findItem returns null and the exception is ignored, which leaves
        // that item and any later ones unchanged.
        try {
            menu.findItem(R.id.action_search).setVisible(!parentActivity.isDrawerOpen());
            menu.findItem(R.id.action_new_quote).setVisible(!parentActivity.isDrawerOpen());
            // Flagged conversations are offered only to admins, and like the other items are
            // hidden while the drawer is open.
            menu.findItem(R.id.action_flagged).setVisible(isAdmin && !parentActivity.isDrawerOpen());
        } catch(Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Hands the search request to the activity; the super result is returned for every
                // item.
                getActivity().onSearchRequested();
                break;
            case R.id.action_new_quote:
                newQuote();
                break;
            case R.id.action_flagged:
                viewFlaggedConversations();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void viewFlaggedConversations() {
        Intent i = new Intent(parentActivity, FlaggedConversationsActivity.class);
        startActivity(i);
    }

    /**
     * Every registered broadcast, whatever its action, leads to a full reload.
     */
    private BroadcastReceiver broadcastReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * Argument keys for redirect bundles read in onCreate, and the request code that links
     * newQuote to onActivityResult.
     */
    public interface KEYS {
        String REDIRECTION = "REDIRECTION";
        String CONVERSATION = "CONVERSATION";
        String URI = "URI";
        int CHOOSE_CONTACT = 5678;
    }
}
