package com.weltevia.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.adapters.HomeMenuAdapter;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.dialogs.TooltipDialog;
import com.weltevia.fragments.ChatsFragment;
import com.weltevia.fragments.ContactsFragment;
import com.weltevia.fragments.DataGateFragment;
import com.weltevia.fragments.LandingPageFragment;
import com.weltevia.fragments.ProductsFragment;
import com.weltevia.fragments.QuotesFragment;
import com.weltevia.fragments.SettingsFragment;
import com.weltevia.holders.HomeMenuItem;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.CompaniesApi;
import com.weltevia.network.apis.DevicesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.DeviceInfo;
import com.weltevia.network.response_models.Status;
import com.weltevia.preferences.DevicePreferences;
import com.weltevia.preferences.NotificationPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.react_native.activities.ChannelsListActivity;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.utilities.DeviceUtils;
import com.weltevia.utilities.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Requires a registered user; otherwise onCreate redirects to the splash screen and finishes
 * before any drawer state is built.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * User preferences read for registration state, tooltip flags and push registration; also
	 * checked in onDestroy.
	 */
	private UserPreferences pm;
	private ArrayList<HomeMenuItem> navDrawerItems;
	private String[] navMenuTitles;
	/**
	 * Icon arrays are only read while building the menu items in onCreate and are recycled right
	 * after, so they must not be read later.
	 */
	private TypedArray navMenuIcons;
	private TypedArray navMenuIconsSelected;
	private HomeMenuAdapter adapter;
	/**
	 * Single theme-coloured drawable reused as the action bar background; the drawer slide
	 * callback changes its alpha and resetActionBar restores it to 255.
	 */
	private ColorDrawable cd;
	private TooltipDialog tooltipDialog;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Slide-driven transparency applies only while isProfileActivity is true;
	 * drawerControlledTransparency is the alpha derived from the slide offset and is applied only
	 * once it reaches profileActionBarTransparency.
	 */
	private boolean isProfileActivity = false;
	private int profileActionBarTransparency = 0;
	private int drawerControlledTransparency = 0;

	/**
	 * Page shown now: -1 before any page, a drawer position after changePage, or 9 after
	 * openDataGatePage, so a drawer tap on the data gate row can tell it is already open.
	 */
	private int currentPage = -1;

	/**
	 * Set by the first back press at the root page so the next back press exits; cleared on any
	 * page change or drawer close.
	 */
	private boolean exitFlag = false;
	private CharSequence mSubtitle;

	private ActionBar actionBar;

	private CompaniesApi companiesApi;
	/**
	 * Refreshes the drawer rows when a conversation update is broadcast locally; registered in
	 * onResume and unregistered in onPause, so it only runs while the activity is in the
	 * foreground.
	 */
	private BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public interface REQUEST_CODES {
		int CHOOSE_PDF_RECIPIENT = 901;
	}
	/**
	 * Stream of the PDF being shared, kept across the recipient chooser round trip so
	 * onActivityResult can attach it to the chosen conversation.
	 */
	private Uri pdfUri;
	private TooltipDialog.DismissCallback tooltipDismissedCallback;

	@Override
	protected void onResume() {
		super.onResume();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setElevation(0);
		}
		resetActionBar();
		adapter.notifyDataSetChanged();
		LocalBroadcastManager.getInstance(this).registerReceiver((conversationUpdateReceiver), new IntentFilter("com.weltevia.ACTION_CONV_UPDATED"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(conversationUpdateReceiver);
	}

	@SuppressWarnings({ "deprecation", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_navigation_drawer);
		
		pm = new UserPreferences(this);
		companiesApi = new RequestHelper(this).getBuilder().create(CompaniesApi.class);

		// finish() ends this activity before the drawer is set up, which is why onDestroy checks
		// registration before logging.
		if (!pm.isRegistered()) {
			Toast.makeText(HomeActivity.this, "Login required", Toast.LENGTH_SHORT).show();
			Intent i = new Intent(HomeActivity.this, SplashActivity.class);
			startActivity(i);
			finish();
		} else {

			cd = new ColorDrawable(getResources().getColor(R.color.theme_primary));
			actionBar = getSupportActionBar();
			// The activity title doubles as the drawer title shown while the drawer is open.
			mTitle = mDrawerTitle = getTitle();

			// load slide menu items
			navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

			// nav drawer icons from resources
			navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
			navMenuIconsSelected = getResources().obtainTypedArray(R.array.nav_drawer_icons_selected);

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

			mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

			navDrawerItems = new ArrayList<HomeMenuItem>();

			// Each title at index j is paired with the icon at the same index in both arrays;
			// getResourceId returns -1 where an array has no resource at that index.
			final int loopSize = navMenuTitles.length;
			for (int j = 0; j < loopSize; j++) {
				navDrawerItems.add(new HomeMenuItem(navMenuTitles[j],
						navMenuIcons.getResourceId(j, -1),
						navMenuIconsSelected.getResourceId(j, -1)));
			}
			navMenuIcons.recycle();
			navMenuIconsSelected.recycle();

			mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

			adapter = new HomeMenuAdapter(getApplicationContext(), navDrawerItems);
			mDrawerList.setAdapter(adapter);

			// Both string resources serve as the open and close accessibility descriptions.
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
				// Restores the title and subtitle saved when the drawer opened and cancels a
				// pending exit, so a back press after closing the drawer starts the two-press exit
				// again.
				public void onDrawerClosed(View view) {
					actionBar.setTitle(mTitle);
					actionBar.setSubtitle(mSubtitle);
					exitFlag = false;
					invalidateOptionsMenu();
				}

				public void onDrawerOpened(View drawerView) {
					// Saves the current title and subtitle before showing the drawer title, so
					// onDrawerClosed can put them back.
					mTitle = actionBar.getTitle();
					mSubtitle = actionBar.getSubtitle();
					actionBar.setTitle(mDrawerTitle);
					actionBar.setSubtitle(null);
					invalidateOptionsMenu();
				}

				@SuppressWarnings("deprecation")
				public void onDrawerSlide(View drawerView, float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);

					// Example: with profileActionBarTransparency 100 and slideOffset 0.5, alpha is
					// (int)(255 * 0.5) = 127, which is at least 100, so the bar takes alpha 127;
					// at slideOffset 0.3 it is 76 and the bar is left unchanged.
					if (isProfileActivity) {
						drawerControlledTransparency = (int) (255 * slideOffset);
						if (drawerControlledTransparency >= profileActionBarTransparency) {
							cd.setAlpha(drawerControlledTransparency);
							actionBar.setBackgroundDrawable(cd);
						}
					}
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			Intent callingIntent = getIntent();
			LogUtil.log("Intent called");

			LogUtil.log("Intent called | " + callingIntent.getAction());
			LogUtil.log("Intent called | " + callingIntent.getData());
			LogUtil.log("Intent called | " + callingIntent.getScheme());
			String action = callingIntent.getAction();
			// Navigation and share actions go through onNewIntent, so launch intents and intents
			// re-delivered to a running instance are handled the same way.
			if("com.weltevia.ACTION_APP_NAVIGATION".equals(action) || Intent.ACTION_SEND.equals(action)){
				onNewIntent(callingIntent);
			}
			else if("com.weltevia.ACTION_APP_NAVIGATION_WEBVIEW".equals(action)){
				handleSSUrl(
						callingIntent.getStringExtra("com.weltevia.ACTION_APP_NAVIGATION_WEBVIEW_URL"));
			}
			else if ("com.weltevia.ACTION_APP_NAVIGATION_REACT_ADMIN_MSG".equals(action)){
				sendMessageToAdmin(callingIntent.getStringExtra("MESSAGE"));
			}
			else if(callingIntent.getScheme() != null && callingIntent.getData() != null){
				// Deep links with the kenko or https scheme go to the URL router; any other scheme
				// falls back to the landing page.
				switch(callingIntent.getScheme()){
					case "kenko":
					case "https":
						handleSSUrl(callingIntent.getData().toString());
						break;
					default:
						chooseFragment(0);
						break;
				}
			}
			else{
				chooseFragment(0);
			}

			// The first tooltip opens the drawer so the tooltip, positioned by the dimension
			// resources, points into it.
			if (new UserPreferences(this).getTooltip1()) {
				mDrawerLayout.openDrawer(mDrawerList);
				int x = (int) getResources().getDimension(R.dimen.tooltip_1_x);
				int y = (int) getResources().getDimension(R.dimen.tooltip_1_y);
				showTooltip(x, y, R.string.tooltip_1, R.drawable.tooltip_1, "tooltip1");
			}

			// Push registration is retried on each creation until the server confirms it.
			if (!pm.isPushIdRegistered()) {
				updateDeviceInfo();
			}
		}
	}

	/**
	 * Sends this device's push ids to the server; the device id falls back to the stored phone
	 * number when DeviceUtils returns an empty one.
	 */
	private void updateDeviceInfo() {
		LogUtil.log("Updating push id");
		DevicesApi devicesApi = new RequestHelper(this).getBuilder().create(DevicesApi.class);
		DeviceInfo deviceInfo = new DeviceInfo();
		String deviceId = DeviceUtils.getDeviceId(this);
		DevicePreferences pref = new DevicePreferences(this);
		String baiduId = pref.getBaiduId();
		String baiduChannelId = pref.getBaiduChannelId();
		String fcmId = pref.getFcmId();
		if (!TextUtils.isEmpty(deviceId)) {
			deviceInfo.setDeviceId(deviceId);
		} else {
			deviceInfo.setDeviceId(pm.getPhoneNumber());
		}

		// Only sends when both ids of the first pair are set or the FCM id is set; otherwise
		// nothing is sent and the flag stays unset, so onCreate tries again next time.
		if ((!TextUtils.isEmpty(baiduId) && !TextUtils.isEmpty(baiduChannelId)) || !TextUtils.isEmpty(fcmId)) {
			deviceInfo.setBaiduId(baiduId);
			deviceInfo.setBaiduChannelId(baiduChannelId);
			deviceInfo.setFcmId(fcmId);

			devicesApi.updatePushInfo(deviceInfo).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
					.subscribe(new MObserver<Status>() {
						// Errors leave the registered flag unchanged.
						@Override
						public void onError(Throwable e) {
							// Error ignored
						}

						@Override
						public void onNext(Status response) {
							// Stores the server's success value, so a response with success false
							// also triggers another attempt later.
							pm.markPushIdRegistered(response.isSuccess());
							LogUtil.log("Push Id Status : " + pm.isPushIdRegistered());
						}
					});
		}
	}

	/**
	 * Each call builds a new dialog and replaces tooltipDialog, so isTooltipVisible only tracks
	 * the most recent one; the transparent window background lets the tooltip image show without a
	 * dialog frame.
	 */
	private void initTooltip(int text, int image, String prefName) {
		tooltipDialog = new TooltipDialog(this, text, image, prefName);
		tooltipDialog.setOnDismissListener(dialog -> tooltipDialog.getResult());
		tooltipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void initTooltipWithCallback(int text, int image, String prefName, TooltipDialog.DismissCallback callback) {
		tooltipDismissedCallback = callback;
		tooltipDialog = new TooltipDialog(this, text, image, prefName);
		// The callback runs on every dismissal, however it happens.
		tooltipDialog.setOnDismissListener(dialog -> callback.onDismissed());
		tooltipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public boolean isTooltipVisible() {
		// False before any tooltip has been created.
		return tooltipDialog == null ? false : tooltipDialog.isShowing();
	}

	/**
	 * A null x anchors the tooltip to the top-right corner with no horizontal offset; otherwise it
	 * sits x pixels from the left. y is always an offset from the top.
	 */
	public void showTooltip(Integer x, int y, int text, int image, String prefName) {
		initTooltip(text, image, prefName);
		WindowManager.LayoutParams wmlp = tooltipDialog.getWindow().getAttributes();
		if (x != null) {
			wmlp.gravity = Gravity.TOP | Gravity.LEFT;
			wmlp.x = x;
		} else {
			wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
		}
		wmlp.y = y;
		tooltipDialog.show();
	}

	/**
	 * Same placement rules as showTooltip, but the given callback runs when the tooltip is
	 * dismissed.
	 */
	public void showTooltipWithCallback(Integer x, int y, int text, int image, String prefName, TooltipDialog.DismissCallback callback) {
		initTooltipWithCallback(text, image, prefName, callback);
		WindowManager.LayoutParams wmlp = tooltipDialog.getWindow().getAttributes();
		if (x != null) {
			wmlp.gravity = Gravity.TOP | Gravity.LEFT;
			wmlp.x = x;
		} else {
			wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
		}
		wmlp.y = y;
		tooltipDialog.show();
	}

	/**
	 * Slide menu item click listener
	 */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clears any back stack and restores the opaque bar before switching. Row 4 opens the
			// data gate page, not the products fragment that chooseFragment(4) shows.
			emptyBackStack();
			resetActionBar();
			if (position == 4) {
				openDataGatePage();
			} else {
				chooseFragment(position);
			}
		}
	}
	
	public void openDataGatePage(){
		// Compares against 9 rather than 4 because changePage records 4 and the next line
		// overwrites it; a later chooseFragment(4), such as from a prices link, therefore still
		// opens the products page.
		if (9 == currentPage) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			changePage(new DataGateFragment(), 4);
			currentPage = 9;
		}
	}

	/**
	 * Empty Back stack
	 */
	public void emptyBackStack() {
		// remove everything from back-stack (if the back-stack was not empty)
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// popBackStackImmediate pops synchronously, so the count drops on each pass and the
			// loop ends once the stack is empty.
			getSupportFragmentManager().popBackStackImmediate();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		switch (item.getItemId()) {

		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mDrawerList);
	}

	/**
	 * Re-selecting the shown page only closes the drawer. Positions without a case leave fragment
	 * null; changePage then records the title and position but commits no transaction.
	 */
	protected void chooseFragment(int position) {

		if (position == currentPage) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new LandingPageFragment();
				break;

			case 1:
				fragment = new ChatsFragment();
				break;
			case 2:
				fragment = new ContactsFragment();
				break;
			case 3:
				fragment = new QuotesFragment();
				break;

			case 4:
				fragment = new ProductsFragment();
				break;

			case 5:
				fragment = new SettingsFragment();
				break;
				
			case 9:
				fragment = new DataGateFragment();
				break;

			default:
				break;
			}

			changePage(fragment, position);

		}

	}
	
	public void showTooltip2(){
		if (new UserPreferences(this).getTooltip2()) {
			final int y = (int) getResources().getDimension(R.dimen.tooltip_y);
			showTooltip(null, y, R.string.tooltip_2, R.drawable.tooltip_2, "tooltip2");
			LogUtil.log ("Showing Tooltip 2 from home");
		}
		else{
			LogUtil.log ("Not Showing Tooltip 2 from home");
		}
	}

	/**
	 * item_position must be a valid index into the drawer titles, since it picks both the title
	 * and the checked row.
	 */
	public void changePage(Fragment fragment, int item_position) {
		// update selected item and title, then close the drawer
		mTitle = navMenuTitles[item_position];
		currentPage = item_position;
		resetActionBar();
		exitFlag = false;
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// getCurrentFragment looks up the fixed tag used here. commitAllowingStateLoss lets
			// this run from network callbacks that may arrive after state is saved, at the cost of
			// the change being lost if that state is restored.
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment, "CURRENT_FRAGMENT")
					.commitAllowingStateLoss();

			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(item_position, true);
			mDrawerList.setSelection(item_position);
			setTitle(mTitle);
			setSubtitle(null);
			mDrawerLayout.closeDrawer(mDrawerList);
			adapter.setSelection(item_position);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setTitle(CharSequence title) {
		// Keeping the title in mTitle lets onDrawerClosed restore it.
		mTitle = title;
		actionBar.setTitle(mTitle);
	}

	@SuppressWarnings("deprecation")
	public void setSubtitle(CharSequence title) {
		mSubtitle = title;
		actionBar.setSubtitle(mSubtitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first, unless it was opened by the exit prompt below, in which
		// case the back press goes on to exit.
		if (isDrawerOpen() && !exitFlag) {
			mDrawerLayout.closeDrawer(mDrawerList);
			return;
		}
		BaseFragment f = getCurrentFragment();
		// Only the landing and data gate pages may consume back; a null current fragment fails
		// both instanceof tests, so onBackPressed is never called on null.
		if(!((f instanceof LandingPageFragment) || (f instanceof DataGateFragment)) || !f.onBackPressed()) {
			resetActionBar();
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate();
			} else {
				// Example: at the root with an empty stack, the first press opens the drawer,
				// shows the toast and sets exitFlag; a second press skips the drawer check because
				// exitFlag is true and reaches super.onBackPressed, which closes the activity.
				// Closing the drawer in between clears exitFlag.
				if (exitFlag) {
					super.onBackPressed();
				} else {
					mDrawerLayout.openDrawer(mDrawerList);
					Toast.makeText(this, getString(R.string.toast_text_press_back_to_exit), Toast.LENGTH_LONG).show();
					exitFlag = true;
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void resetActionBar() {
		cd.setAlpha(255);
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(cd);
		}
		isProfileActivity = false;
		drawerControlledTransparency = 0;
		setSubtitle(null);
	}

	/**
	 * Looks up the contact with the fixed number; without it only the chat list opens. Otherwise
	 * the message goes through the base activity's XMPP service, and the chat with that contact
	 * opens whether or not the send threw.
	 */
	private void sendMessageToAdmin(String message) {
		User admin = DB.getContactByPhoneNumber(this, "+6500000000");
		if (admin == null) {
			openChatsFragment();
			return;
		}
		try {
			app.getXmppService().sendFuzzyMatchMessage(
					message,
					admin.CombinedPhoneNumber,
					1,
					"FUZZY_CHANNEL_SEARCH_EMPTY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Fragment chatFragment = new ChatsFragment(admin);
		changePage(chatFragment, 1);
	}

	@Override
	protected void onNewIntent(Intent callingIntent) {
		super.onNewIntent(callingIntent);

		String action = callingIntent.getAction();
		// PATH picks the target and ID the record, with -1 when ID is missing. The stored
		// notification keyed by path and id joined, such as CHANNEL12, is removed first.
		if ("com.weltevia.ACTION_APP_NAVIGATION".equals(action)) {
			String path = callingIntent.getStringExtra("PATH");
			int id = callingIntent.getIntExtra("ID", -1);
			//Remove pushes
			new NotificationPreferences(this).remove(path+id);
			if (path != null) {
				if (path.equalsIgnoreCase("CHANNEL")) {
					if (id > 0) {
						// The channel comes from the local DB and may be null if it is not stored
						// there.
						Channel c = DB.getChannelById(this, id);
						openChatsFragment (c);
					}
					else {
						openChatsFragment ();
					}
				}
				else if (path.equalsIgnoreCase("P2P")) {
					if (id > 0) {
						// An unknown contact id falls back to the chat list.
						User u = DB.getContactById(this, id);
						if (u != null) {
							ChatsFragment f = new ChatsFragment(u);
							currentPage = 1;
							changePage(f, 1);
						}
						else
							openChatsFragment ();
					}
					else {
						openChatsFragment ();
					}
				}
				else if(path.equalsIgnoreCase("DATA")){
					currentPage = 4;
					changePage(new DataGateFragment(), 4);
				}
				else if (path.equalsIgnoreCase("CONTACT")) {
					// CONTACT opens a chat even for ids missing from the local DB, using a
					// placeholder user; an id of 0 or less does nothing.
					if (id > 0)
						openChatsFragment(id);
				}
				else if (path.equalsIgnoreCase("GROUP")) {
					openChatsFragment ();
				}
			}
		}
		else if (Intent.ACTION_SEND.equals(action)) {
			String intentType = callingIntent.getType ();
			// Only PDF shares are handled; other types are ignored.
			if (intentType != null && "application/pdf".equals(intentType)) {
				handlePdfShare (callingIntent);
			}
		}
	}

	/**
	 * Example: id 19 with no stored contact gives a placeholder user whose phone number and first
	 * name are both "19".
	 */
	private void openChatsFragment(int userId) {
		User c = DB.getContactById(this, userId);
		if (c == null) {
			c = new User();
			c.CombinedPhoneNumber = userId+"";
			c.FirstName = userId+"";
		}
		ChatsFragment f = new ChatsFragment(c);
		currentPage = 1;
		changePage(f, 1);
	}

	private void openChatsFragment() {
		 ChatsFragment f = new ChatsFragment();
		 currentPage = 1;
		 changePage(f, 1);
	}
	
	private void openChatsFragment(Channel channel) {
		 ChatsFragment f = new ChatsFragment(channel);
		 currentPage = 1;
		 changePage(f, 1);
	}
	
	/**
	 * Fetches the channel from the server to decide between the followed chat view and the public
	 * feed.
	 */
	private void openChannel(final int channelId, Channel channel, final boolean openNewsFeed){
		CompaniesApi api = new RequestHelper(this).getBuilder().create(CompaniesApi.class);
		api.getChannelById(channelId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
				.subscribe(new MObserver<Channel>() {
					@Override
					public void onError(Throwable e) {
						// Only a 403 with a response opens the public feed; other failures leave
						// the current page as it is.
						if(e instanceof RetrofitError){
							// network errors carry no response
							if(((RetrofitError) e).getResponse() != null
									&& ((RetrofitError) e).getResponse().getStatus() == 403){
								openPublicFeed(channelId, openNewsFeed);
							}
						}
					}

					@Override
					public void onNext(Channel channel) {
						// A followed channel is stored with status 1 and its tags joined by
						// spaces, so [a, b] becomes "a b", before the chat for that channel opens.
						if(channel.amIFollowing()){
							channel.setStatus(1);
							String tags = "";
							for(String tag : channel.getTagsList()){
								tags += tag + " ";
							}
							channel.setTags(tags.trim());
							DB.addOrUpdateChannel(HomeActivity.this, channel);
							ChatsFragment f = new ChatsFragment(channel, openNewsFeed);
							currentPage = 1;
							changePage(f, 1);
						}
						else{
							// For a channel not followed, its OA conversation is deleted locally,
							// then the public feed is shown.
							Conversation c = DB.getConversationByReferenceId(HomeActivity.this, Conversation.CATEGORIES.OA, channelId);
							if(c != null){
								DB.deleteConversation(HomeActivity.this, c);
							}
							openPublicFeed(channelId, openNewsFeed);
						}
					}
				});
	}

	private void openPublicFeed(int channelId, boolean openNewsFeed) {
		// The chats page is selected first so it sits behind the channel screen when that closes.
		// A positive id opens that channel; anything else opens the full channel list.
		chooseFragment(1);
		if(channelId > 0){
			Intent i = new Intent(this, OfficialChannelsActivity.class);
			i.putExtra("CHANNEL_ID", channelId);
			i.putExtra("OPEN_NEWS_FEED", openNewsFeed);
			startActivity(i);
		}
		else {
			Intent i = new Intent(this, ChannelsListActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onDestroy() {
		// Logs the exit page only for registered users, the case in which onCreate built the
		// screen.
		if (pm.isRegistered()) {
			logPage("exit");
		}
		super.onDestroy();
	}

	/**
	 * Passes the target conversation and the shared file uri as arguments, with a REDIRECTION flag
	 * for the chat fragment to act on.
	 */
	private void openChatsFragment(Conversation c, Uri uri) {
		 ChatsFragment f = new ChatsFragment();
		 Bundle b = new Bundle();
		 b.putBoolean("REDIRECTION", true);
		 b.putSerializable("CONVERSATION", c);
		 b.putParcelable("URI", uri);
		 f.setArguments(b);
		 currentPage = 1;
		 changePage(f, 1);
	}

	private void handlePdfShare(Intent callingIntent) {
		// With no stream extra, the chat list opens instead.
		pdfUri = callingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (pdfUri != null) {
			Intent i = new Intent (HomeActivity.this, ActivityChooseRecipient.class);
			i.setAction("com.weltevia.PDF_SHARE");
			// All extras of the share intent are copied so the chooser receives the same stream.
			i.putExtras(callingIntent);
			startActivityForResult(i, REQUEST_CODES.CHOOSE_PDF_RECIPIENT);
		}
		else {
			openChatsFragment();
		}
	}

	/**
	 * Routes a URL to a page or activity; null is ignored. Exact matches compare
	 * case-insensitively, while prefix checks with startsWith are case-sensitive. Web app URLs
	 * open in a web view over the landing page, and unmatched URLs show the landing page.
	 */
	public void handleSSUrl(String url) {
		LogUtil.log("SS Url : " + url);
		if (url != null) {
			if (isWebAppUrl(url)) {
				chooseFragment(0);
				Intent i = new Intent (this, WebViewActivity.class);
				i.putExtra("TITLE", getString(R.string.app_name));
				i.putExtra("URL", url);
				startActivity(i);
			}
			else if (url.equalsIgnoreCase("kenko://contacts")) {
				chooseFragment(2);
			}
			else if (url.startsWith("kenko://channels")) {
				LogUtil.log("Channel Url : " + url);
				int channelId = -1;
				if (url.equalsIgnoreCase("kenko://channels")) {
					openPublicFeed(channelId, false);
				}
				else if (url.startsWith("kenko://channels/type")) {
					if (url.startsWith("kenko://channels/type/")) {
						try {
							int channelTypeId = Integer.parseInt(url.replace("kenko://channels/type/", ""));
							openChannelType(channelTypeId);
						}
						catch (Exception e) {
							openPublicFeed(channelId, false);
						}
					}
					else {
						openPublicFeed(channelId, false);
					}
				}
				else if(url.startsWith("kenko://channels/unfollow/")){
					try {
						channelId = Integer.parseInt(url.replace("kenko://channels/unfollow/", ""));
						unfollowChannel(channelId);
					}
					catch (Exception e) {
					}
				}
				else if (url.startsWith("kenko://channels/newsfeed")) {
					try {
						channelId = Integer.parseInt(url.replace("kenko://channels/newsfeed/", ""));
						Channel channel = DB.getChannelById(this, channelId);
						LogUtil.log("News Feed : " + channelId + " | " + channel);
						openChannel(channelId, channel, true);
					}
					catch (Exception e) {
					}
				}
				else {
					try {
						channelId = Integer.parseInt(url.replace("kenko://channels/", ""));
						Channel channel = DB.getChannelById(this, channelId);
						LogUtil.log("Channel Info : " + channelId + " | " + channel);
						openChannel(channelId, channel, false);
					}
					catch (Exception e) {
					}
				}
			}
			else if (url.equalsIgnoreCase("kenko://prices")) {
				chooseFragment(4);
			}
			else if(url.startsWith("kenko://data")){
				if (url.equalsIgnoreCase("kenko://data/credits")) {
				}
				else if (url.startsWith("kenko://data/")) {
					try {
						int productId = Integer.parseInt(url.replace("kenko://data/", ""));
						if(productId > 0){
							openProductsPage(productId);
						}
						else{
							chooseFragment(4);
						}
					}
					catch (Exception e) {
					}
				}
				else {
					chooseFragment(4);
				}
			}
			else if (url.equalsIgnoreCase("kenko://chat")) {
				chooseFragment(1);
			}
			else if (url.equalsIgnoreCase("kenko://chat/user/19")) {
				openChatsFragment(19);
			}
			// the last two path segments are the channel id and the product
			else if (url.startsWith("kenko://trade-form/")) {
				try {
					// Decoding first turns escapes such as %2F back into characters before the
					// path is split.
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Uri data = Uri.parse(url);
				List<String> params = data.getPathSegments();
				if (params.size() > 1) {
					String searchedProduct = params.get(params.size()-1);
					int channelId = -1;
					try {
						channelId = Integer.valueOf(params.get(params.size()-2));
					} catch (Exception e) {
						e.printStackTrace();
					}
					showOptionBuySell(searchedProduct, channelId);
				}
			}
			else if (url.startsWith("kenko://buy/")) {
				try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String searchedProduct = url.replace("kenko://buy/", "");
				BaseFragment fragment = getCurrentFragment();
				if (fragment instanceof LandingPageFragment) {
					LandingPageFragment f = (LandingPageFragment)fragment;
					f.findSuppliers(searchedProduct);
				}
			}
			else if (url.startsWith("kenko://sell/")) {
				try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String searchedProduct = url.replace("kenko://sell/", "");
				BaseFragment fragment = getCurrentFragment();
				if (fragment instanceof LandingPageFragment) {
					LandingPageFragment f = (LandingPageFragment)fragment;
					f.findBuyers(searchedProduct);
				}
			}
			else if (url.startsWith("kenko://broker/")) {
				try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Sell and broker links follow the same decode-and-strip rule and also need the
				// landing page to be visible.
				String searchedProduct = url.replace("kenko://broker/", "");
				BaseFragment fragment = getCurrentFragment();
				if (fragment instanceof LandingPageFragment) {
					LandingPageFragment f = (LandingPageFragment)fragment;
					f.findOpportunities(searchedProduct);
				}
			}
			else if(url.startsWith("kenko://share")){
				try {
					// The whole URL is decoded before the prefix is removed, so the prefix itself
					// must arrive unencoded.
					String content = URLDecoder.decode(url, "UTF-8");
					content = content.replace("kenko://share/", "");
					shareText(content);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if(url.equalsIgnoreCase("kenko://referral")){
				Intent i = new Intent(this, InviteFriendsActivity.class);
				startActivity(i);
			}
			else {
				chooseFragment(0);
			}
		}
	}

	/**
	 * Requires https and one of two fixed hosts, compared case-insensitively; a URL without a host
	 * fails the check.
	 */
	private boolean isWebAppUrl(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		return "https".equalsIgnoreCase(uri.getScheme())
				&& ("webstage.tradeapp.example".equalsIgnoreCase(host) || "web.tradeapp.example".equalsIgnoreCase(host));
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick. Buy asks for suppliers and sell asks
	 * for buyers, on whichever of the data gate or landing page is visible, and nothing happens
	 * otherwise.
	 */
	private void showOptionBuySell(final String searchedProduct, final int channelId) {
		new AlertDialog.Builder(this, R.style.YearMonthPicker)
				.setTitle(getString(R.string.do_you_want_to_buy_or_sell))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.market_buy), (dialog, which) -> {
					dialog.dismiss();
					BaseFragment fragment = getCurrentFragment();
					if (fragment instanceof DataGateFragment) {
						DataGateFragment f = (DataGateFragment)fragment;
						f.findSuppliers(searchedProduct, channelId);
					}
					else if (fragment instanceof LandingPageFragment) {
						LandingPageFragment f = (LandingPageFragment)fragment;
						f.findSuppliers(searchedProduct, channelId);
					}
				})
				.setPositiveButton(getString(R.string.market_sell), (dialog, which) -> {
					dialog.dismiss();
					BaseFragment fragment = getCurrentFragment();
					if (fragment instanceof DataGateFragment) {
						DataGateFragment f = (DataGateFragment)fragment;
						f.findBuyers(searchedProduct, channelId);
					}
					else if (fragment instanceof LandingPageFragment) {
						LandingPageFragment f = (LandingPageFragment) fragment;
						f.findBuyers(searchedProduct, channelId);
					}
				})
				.create()
				.show();
	}

	public void openChannelType(int channelTypeId) {
		Intent i = new Intent(this, ChannelsListActivity.class);
		i.putExtra("CHANNEL_TYPE", channelTypeId);
		startActivity(i);
	}
	
	/**
	 * On success, marks the local OA conversation with the unfollow message and the current time
	 * and sets the channel status to -1; errors are only logged.
	 */
	private void unfollowChannel(final int channelId){
		companiesApi.unFollowChannel(channelId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new MObserver<Response>() {
			@Override
			public void onError(Throwable e) {
				LogUtil.log("Error : " + e.getMessage());
				e.printStackTrace();
			}

			@Override
			public void onNext(Response response) {
				Conversation c = DB.getConversationByReferenceId(HomeActivity.this, Conversation.CATEGORIES.OA, channelId);
				if(c != null){
					c.LastMessage  = getString(R.string.official_account_unfollow_message);
					c.TimeStamp = new Date();
					DB.updateConversation(HomeActivity.this, c);
				}
				Channel channel = DB.getChannelById(HomeActivity.this, channelId);
				if(channel != null){
					channel.setStatus(-1);
					DB.addOrUpdateChannel(HomeActivity.this, channel);
				}
			}
		});
	}
	
	private void shareText(String content){
		try {
	        Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        emailIntent.setData(Uri.parse("mailto:"));
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite from " + new UserPreferences(getApplicationContext()).getFullName());
	        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
	        // Intent.setType clears the data set by setData above, so chooser targets are matched
	        // on the text/plain type; any exception shows a Failed toast.
	        emailIntent.setType("text/plain");
	        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.share_title)));
	    } catch (Exception e) {
	    	Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * The product id reaches the fragment as its PRODUCT_ID argument, and changePage records page
	 * 4.
	 */
	private void openProductsPage(int productId) {
		LogUtil.log("Opening products page");
		ProductsFragment f = new ProductsFragment();
		Bundle b = new Bundle();
		b.putInt("PRODUCT_ID", productId);
		f.setArguments(b);
		changePage(f, 4);
	}

	private BaseFragment getCurrentFragment() {
		// Returns the fragment under the tag used by changePage only if it is a BaseFragment and
		// visible, otherwise null; every caller's instanceof tests treat null as no match.
		Fragment f = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
		if (f != null && f instanceof BaseFragment) {
			BaseFragment fragment = (BaseFragment)f;
			if (fragment.isVisible()) {
				return fragment;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1234 passes the returned data uri to the visible landing page, or null when
		// cancelled or when no data came back.
		if (requestCode == 1234) {
			Uri uri = null;
			if (data != null && resultCode == Activity.RESULT_OK) {
				uri = data.getData();
			}
			BaseFragment f = getCurrentFragment ();
			if (f instanceof LandingPageFragment) {
				((LandingPageFragment) f).linkWebViewFile(uri);
			}
		}
		if (resultCode == Activity.RESULT_OK) {
			// Opens the chosen recipient conversation with the PDF uri stored by handlePdfShare.
			if (requestCode == REQUEST_CODES.CHOOSE_PDF_RECIPIENT) {
				Conversation c = (Conversation) data.getSerializableExtra("RECIPIENT");
				openChatsFragment(c, pdfUri);
			}
		}
	}

}
