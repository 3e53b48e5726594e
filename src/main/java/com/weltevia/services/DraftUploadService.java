/*
 * Uploads one draft message from the intent's "Draft" extra and, once the server answers with an
 * id, stores that id on the local message and updates it in the database. onHandleIntent keeps the
 * intent in a field so the asynchronous callbacks can release it later. setResult is called when
 * the extra is missing, when the upload or the database step fails, and when the updated message
 * arrives. Each of these calls releases the wake lock taken by DraftUploadStarterReceiver.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.DraftsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.DraftRequest;
import com.weltevia.network.response_models.DraftIdResponse;
import com.weltevia.receivers.DraftUploadStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.SSMessage;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class DraftUploadService extends IntentService{

	public DraftUploadService() {
		super("DraftUploadService");
	}

	public DraftUploadService(String name) {
		super(name);
	}
	
	DraftsApi draftsApi;

	@Override
	public void onCreate() {
		super.onCreate();
		// The API is built in onCreate so that it exists before any intent is handled.
		draftsApi = new RequestHelper(getApplicationContext()).getBuilder().create(DraftsApi.class);
	}
	
	/**
	 * Held so that setResult can complete the same wakeful intent from inside the Rx callbacks.
	 */
	private Intent intent;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		this.intent = intent;
		SSMessage draft = (SSMessage)intent.getSerializableExtra("Draft");
		// A missing extra gives nothing to upload, so the wake lock is released straight away.
		if(draft == null) setResult();
		else uploadDraft(draft);
	}
	
	private void uploadDraft(final SSMessage draft){
		DraftRequest request = new DraftRequest(draft.Body);
		draftsApi.uploadDraft(request)
		.flatMap(new Func1<DraftIdResponse, Observable<SSMessage>>() {
			@Override
			public Observable<SSMessage> call(DraftIdResponse response) {
				// The server id is stored as the local PacketId, e.g. id 42 gives "draftId42", the key
				// DraftsDownloadService looks drafts up by.
				return updateDraftId(draft, response.getDraftId().getId());
			}
		})
		.subscribe(new MObserver<SSMessage>() {
			@Override
			public void onError(Throwable e) {
				// After an error the wake lock is still released, so a failed upload does not keep
				// the device awake.
				ThrowableExtension.printStackTrace(e);
				setResult();
			}
			@Override
			public void onNext(SSMessage draft) {
				setResult();
			}
		});
	}
	
	private void setResult(){
		DraftUploadStarterReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * The database write runs only when the Observable is subscribed. Here that happens inside
	 * flatMap, after the server has returned the id.
	 */
	Observable<SSMessage> updateDraftId(final SSMessage m, final int id){
		return Observable.create(new Observable.OnSubscribe<SSMessage>() {

			@Override
			public void call(Subscriber<? super SSMessage> subscriber) {
				// This overwrites whatever PacketId the draft had before, so later lookups find it
				// only under the server-derived key.
				m.PacketId = "draftId" + id;
				DB.updateMessage(getApplicationContext(), m);
				subscriber.onNext(m);
				subscriber.onCompleted();
			}
		});
	}
}
