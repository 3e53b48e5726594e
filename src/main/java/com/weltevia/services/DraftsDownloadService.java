/*
 * Fetches the server's list of drafts and makes sure each one exists as a local message keyed by
 * "draftId" plus the draft's id. The response is flattened into single drafts, and each is
 * inserted or updated in order. The wakeful intent from DraftsDownloadStarterReceiver is released
 * when the whole stream completes or fails.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.DraftsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.Draft;
import com.weltevia.network.response_models.DraftQueryResponse;
import com.weltevia.receivers.DraftsDownloadStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.LogUtil;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class DraftsDownloadService extends IntentService{

	public DraftsDownloadService() {
		super("DraftsDownloadService");
	}

	public DraftsDownloadService(String name) {
		super(name);
	}
	
	DraftsApi draftsApi;

	@Override
	public void onCreate() {
		super.onCreate();
		draftsApi = new RequestHelper(getApplicationContext()).getBuilder().create(DraftsApi.class);
	}
	
	/**
	 * Kept so that setResult can release the wakeful intent after the asynchronous stream ends.
	 */
	private Intent intent;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		this.intent = intent;
		downloadDrafts();
	}
	
	private void downloadDrafts(){
		draftsApi.queryDraft()
		.flatMap(new Func1<DraftQueryResponse, Observable<Draft>>() {

			@Override
			public Observable<Draft> call(DraftQueryResponse draftQueryResponse) {
				// Each draft is emitted separately. An empty list completes at once, so setResult
				// still runs.
				return Observable.from(draftQueryResponse.getDrafts());
			}
		})
		.flatMap(new Func1<Draft, Observable<SSMessage>>() {
			@Override
			public Observable<SSMessage> call(Draft draft) {
				return addOrUpdateDraft(draft);
			}
		})
		.subscribe(new MObserver<SSMessage>() {
			
			// This runs only after every per-draft Observable from addOrUpdateDraft has completed,
			// so all database writes are done before the wake lock is released.
			@Override
			public void onCompleted() {
				super.onCompleted();
				setResult();
			}

			// Nothing is needed per message, because addOrUpdateDraft has already written it.
			@Override
			public void onNext(SSMessage s) {
			}

			@Override
			public void onError(Throwable e) {
				ThrowableExtension.printStackTrace(e);
				setResult();
			}
		});
	}
	
	private void setResult(){
		DraftsDownloadStarterReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * The key matches the one DraftUploadService writes. A server draft with id 7 is looked up as
	 * "draftId7", so an upload followed by a download updates the same row.
	 */
	Observable<SSMessage> addOrUpdateDraft(final Draft draft){
		return Observable.create(new Observable.OnSubscribe<SSMessage>() {

			@Override
			public void call(Subscriber<? super SSMessage> subscriber) {
				SSMessage m = DB.getMessageByPacketId(getApplicationContext(), "draftId" + draft.getId());
				if(m == null){
					// A draft not yet stored locally is created from the server's body, key and
					// creation time.
					m = new SSMessage(draft.getBody());
					m.PacketId = "draftId" + draft.getId();
					m.TimeStamp = draft.getCreatedAt();
					LogUtil.log("Draft: " + m);
					DB.addMessage(getApplicationContext(), m);
					subscriber.onNext(m);
					LogUtil.log("New: " + m);
				}
				else{
					// For a draft that already exists, only the timestamp is refreshed; the local
					// body is kept.
					m.TimeStamp = draft.getCreatedAt();
					DB.updateMessage(getApplicationContext(), m);
					LogUtil.log("Existing: " + m);
					subscriber.onNext(m);
				}
				// The row is read back only so it can be logged; the result is not used otherwise.
				SSMessage newMsg = DB.getMessageByPacketId(getApplicationContext(), "draftId" + draft.getId());
				LogUtil.log("Added " + newMsg);
				subscriber.onCompleted();
			}
		});
	}
}
