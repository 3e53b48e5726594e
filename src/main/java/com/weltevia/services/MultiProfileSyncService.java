/*
 * Fetches profiles for a list of user ids in one bulk request and merges each profile into the
 * local contacts. The request is made only when the user is registered and the list is not empty;
 * otherwise the wakeful intent from ProfileSyncStarterReceiver is released at once. After all
 * profiles are saved, an in-process broadcast is sent and the intent is released. A failed request
 * releases the intent without the broadcast.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request_models.ProfileBulkRequest;
import com.weltevia.network.response_models.BulkProfileResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

public class MultiProfileSyncService extends IntentService{

	UserPreferences pm = null;
	ProfileApi profileApi;
	private boolean status = false;
	public static final String ACTION_MULTI_PROFILE_SYNC_COMPLETED = "com.weltevia.broadcast.multi.profile.synced";
	Intent intent;
	private ArrayList<Integer> userIds;
	private boolean notify;

	public MultiProfileSyncService() {
		super("MultiProfileSyncService");
	}

	public MultiProfileSyncService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pm = new UserPreferences(getApplicationContext());
		profileApi = new RequestHelper(getApplicationContext()).getBuilder().create(ProfileApi.class);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		LogUtil.log("in Multi Profile Sync Service");
		this.intent = intent;
		// An unregistered user makes no request.
		if(!pm.isRegistered())
			ProfileSyncStarterReceiver.completeWakefulIntent(intent);
		else{
			userIds = intent.getIntegerArrayListExtra(KEYS.USER_IDS);
			notify = intent.getBooleanExtra(KEYS.NOTIFY, false);
			LogUtil.log("in Multi Profile Sync Service : " + userIds);
			// A null or empty id list also ends without a request and without a completion
			// broadcast.
			if(userIds != null && userIds.size() > 0){
				syncProfiles(new ProfileBulkRequest(userIds));
			}
			else{
				ProfileSyncStarterReceiver.completeWakefulIntent(intent);
			}
		}
	}

	private void finish() {
		ProfileSyncStarterReceiver.completeWakefulIntent(intent);
	}

	private void syncProfiles(ProfileBulkRequest req){

		Observable<BulkProfileResponse> subscription = profileApi.getUserProfilesBulk(req);
		subscription
				.flatMap(new Func1<BulkProfileResponse, Observable<User>>() {
					@Override
					public Observable<User> call(BulkProfileResponse bulkProfileResponse) {

						// The response maps keys to users, and only the users are kept. A null map
						// gives an empty stream, which completes at once and still sends the
						// broadcast.
						Map<String, User> profiles = bulkProfileResponse.getProfiles();
						List<User> users = new ArrayList<>();
						if(profiles != null){
							for(String key : bulkProfileResponse.getProfiles().keySet()){
								users.add(profiles.get(key));
							}
						}

						return Observable.from(users);
					}
				})
				.subscribe(new MObserver<User>() {
					@Override
					public void onError(Throwable e) {
						// On failure the intent is released but no completion broadcast is sent,
						// so listeners see only successful syncs.
						finish();
					}

					@Override
					public void onNext(User u) {
						saveUserProfile(u);
					}

					@Override
					public void onCompleted() {
						super.onCompleted();
						// The broadcast comes after every onNext has saved its profile, and before
						// the wake lock is released.
						triggerNotification();
						finish();
					}
				});
	}

	private void triggerNotification(){
		// LocalBroadcastManager delivers only to receivers inside this process, unlike the global
		// broadcasts of the other sync services.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_MULTI_PROFILE_SYNC_COMPLETED));
	}

	private void saveUserProfile(User u){
		LogUtil.log("Saving User Profile" + u);
		u.clearNulls();
        // The stored phone-number field is set to the id as text, so id 57 gives "57".
        u.CombinedPhoneNumber = u.Id + "";
        User existing = DB.getContactById(getApplicationContext(), u.Id);

        // For a known contact, only the listed fields are copied onto the stored record, so its
        // other local fields are kept. An unknown contact is stored as it came from the server.
        if(existing != null){
            existing.FirstName = u.FirstName;
            existing.Description = u.Description;
            existing.Role = u.Role;
            existing.Company = u.Company;
            existing.ImgUrl = u.ImgUrl;
            existing.EmailId = u.EmailId;
			existing.trustedTrader = u.trustedTrader;
        }
        else existing = u;

		// Industry fields change only when the server sends an industry.
		if(u.getIndustry() != null){
			IndustryType industry = u.getIndustry();

			existing.setIndustryId(industry.getId());
			existing.setIndustryName(industry.getIndustryName());
			existing.setIndustryImage(industry.getImageUrl());
		}
		// Trade roles are overwritten every time, while connections change only when counts are
		// present.
		existing.setTradeRoles(u.getProductList());
		if(u.getCounts()!=null){
			existing.setConnections(u.getCounts().getCount());
		}

        DB.addOrUpdateContact(getApplicationContext(), existing);
	}

	/**
	 * These are the extra names a caller sets on the starting intent.
	 */
	public interface KEYS{
		public static final String USER_IDS = "USER_IDS";
		public static final String NOTIFY = "NOTIFY";
	}
}
