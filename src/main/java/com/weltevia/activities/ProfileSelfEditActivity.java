/*
 * Lets the user edit the profile held in UserPreferences: name, role, company, email, industry and
 * avatar photo. onCreate builds the API clients, preferences and progress dialog. init then fills
 * the fields from stored values and fetches industry types in the background to fill the spinner.
 * Photo picking is handed to ControlChoosePhoto, which gets the activity and permission results
 * and reports back through onSelectImageDone. Tapping save uploads any picked photo first, then
 * sends the edited User with updateProfile, writes the saved values back to preferences and closes
 * the screen, with inProgress shared across these steps to block overlapping saves.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ImagesApi;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ImagesResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.IndustryTypeWrapper;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.ControlChoosePhoto;
import com.weltevia.utilities.DeveloperControl;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedFile;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registered in init as the photo control's SelectImageListener, so a chosen image arrives through
 * onSelectImageDone.
 */
public class ProfileSelfEditActivity extends BaseActivity implements ControlChoosePhoto.SelectImageListener {

	private ProfileApi profileApi;
	private ImagesApi imagesApi;
	/**
	 * Industry taken from the spinner at save time; it decides whether the industry fields are
	 * written to the User and to preferences.
	 */
	private IndustryType industry;
	private ActionBar actBar;
	
	private EditText etFullName, etDesignation, etCompany, etEmail;
	private Spinner spinnerIndustryTypes;
	private ImageView ivThumbnail, ivCoverImage;

	private Uri mCropImageUri;
	private Context context;
	private UserPreferences pm;

	private int SELECT_PHOTO = 12345;

	private String strFullName, strDesignation, strCompany, strEmail, strDescription;


	/**
	 * Local path of the photo picked through ControlChoosePhoto; while null, save skips the upload
	 * and goes straight to updateUserDetails.
	 */
	String imagePath = null;
	ProgressDialog pDialog = null;
	/**
	 * Server URL of a photo uploaded on this screen; set only by a successful upload and then
	 * copied into the User's ImgUrl.
	 */
	private String imageUrl = null;
	private ControlChoosePhoto mAvatarControl;

	/**
	 * Industry list from the server, empty until the fetch succeeds; spinner positions index
	 * straight into it because the adapter's names are built from it in the same order.
	 */
	private List<IndustryType> industries = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		actBar = getSupportActionBar();
		if(actBar!=null){
			actBar.setDisplayHomeAsUpEnabled(true);
		}

		AnalyticsUtil.logPageOpened("Profile_View_Page");

		setContentView(R.layout.activity_profile_self_edit);
		profileApi = new RequestHelper(context).getBuilder().create(ProfileApi.class);
		imagesApi = new RequestHelper(context).getBuilder().create(ImagesApi.class);
		pm = new UserPreferences(context);

		// Built once here; uploadImage is the only place that shows it, and updateUserDetails
		// dismisses it on both outcomes.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Please wait...");
		pDialog.setCancelable(false);

		init();
	}

	public void init() {
		// Views are bound first because the photo control, the spinner setup and
		// displayUserDetails all write to them.
		etFullName = (EditText) findViewById(R.id.etFullName);
		etDesignation = (EditText) findViewById(R.id.etDesignation);
		etCompany = (EditText) findViewById(R.id.etCompany);
		etEmail = (EditText) findViewById(R.id.etEmail);
		spinnerIndustryTypes = (Spinner) findViewById(R.id.spinnerIndustryTypes);
		ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
		ivCoverImage = (ImageView) findViewById(R.id.ivCoverImage);


		mAvatarControl = new ControlChoosePhoto(this,ivThumbnail);
		mAvatarControl.setImageListener(this);

		initializeIndustryTypesSpinner();
		displayUserDetails();
		ivThumbnail.setOnClickListener(v -> mAvatarControl.showChooseImageDialog());

	}

	private void initializeIndustryTypesSpinner() {
		// The request runs on a new thread and its result is delivered on the main thread, where
		// the spinner may be touched. MObserver's onError gets first say, and the toast appears
		// only when it returns false.
		profileApi.getIndustryTypes().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
				.subscribe(new MObserver<IndustryTypeWrapper>() {
					@Override
					public void onError(Throwable e) {
						if(!super.onError(e,ProfileSelfEditActivity.this))
							Toast.makeText(ProfileSelfEditActivity.this, "Failed to fetch industries", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onNext(IndustryTypeWrapper industryTypeWrapper) {
						// The whole list is replaced, so spinner positions from now on refer to
						// this list.
						industries = industryTypeWrapper.getIndustries();
						setUpSpinner();
					}
				});
	}

	private void setUpSpinner() {
		// selection stays 0 unless an entry's id equals the stored id. Example: stored id 7 and
		// ids [3, 7, 9] give selection 1; with no match the first industry is shown, and if ids
		// repeat the last match wins.
		int selection = 0;

		industryId = pm.getIndustryId();

		int i = 0;
		List<String> industryTypes = new ArrayList<>();

		for (IndustryType industrie  : industries ){
			industryTypes.add(industrie.getIndustryName());
			 if( industrie.getId() == industryId){
				 selection = i;
			 }
			i++ ;
		}

		
		ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, industryTypes);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinnerIndustryTypes.setAdapter(adapter1);
		
		spinnerIndustryTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// A null, empty or literal "null" URL falls back to the default cover drawable;
				// the same rule guards every image load in this class.
				String img = industries.get(pos).getImageUrl();
				
				if(img!=null&&img.length()!=0&&!img.equals("null")){
					Picasso.with(ProfileSelfEditActivity.this).load(img).fit().centerCrop().error(R.drawable.profle_cover_image_default)
					.placeholder(R.drawable.profle_cover_image_default).error(R.drawable.profle_cover_image_default).into(ivCoverImage);
				}
				else{
					Picasso.with(ProfileSelfEditActivity.this).load(R.drawable.profle_cover_image_default).fit().centerCrop().
					error(R.drawable.profle_cover_image_default).placeholder(R.drawable.profle_cover_image_default).into(ivCoverImage);
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		spinnerIndustryTypes.setSelection(selection);
		// The cover is also painted from the industry image stored in preferences, using the same
		// fallback.
		String img = pm.getIndustryImage();
		if(img!=null&&img.length()!=0&&!img.equals("null")){
			Picasso.with(this).load(img).fit().centerCrop().error(R.drawable.profle_cover_image_default)
					.placeholder(R.drawable.profle_cover_image_default).error(R.drawable.profle_cover_image_default).into(ivCoverImage);
		}
		else{
			Picasso.with(this).load(R.drawable.profle_cover_image_default).fit().centerCrop().
					error(R.drawable.profle_cover_image_default).placeholder(R.drawable.profle_cover_image_default).into(ivCoverImage);
		}
	}

	private void displayUserDetails() {
		// Uses its own UserPreferences instance rather than the pm field; both read the same
		// stored values.
		UserPreferences pm = new UserPreferences(this);
		etFullName.setText(pm.getFullName());
		etCompany.setText(pm.getCompany());
		etDesignation.setText(pm.getDesignation());
		etEmail.setText(pm.getEmailId());
		// Also records the stored industry id and the static desc for later use.
		industryId = pm.getIndustryId();
		desc = pm.getDescription();

		String img = pm.getImageUrl();
		if(img!=null&&img.length()!=0&&!img.equals("null")){
			// The stored avatar value is appended to the base from DeveloperControl.getImageUrl,
			// so it is kept relative to that base; the URL saved after an upload is displayed
			// through the same join.
			Picasso.with(this).load(DeveloperControl.getImageUrl(this)+img).fit().centerCrop().error(R.drawable.avatar_empty).
					placeholder(R.drawable.avatar_empty).error(R.drawable.avatar_empty).into(ivThumbnail);
		}
		else{
			Picasso.with(this).load(R.drawable.avatar_empty).fit().centerCrop().error(R.drawable.avatar_empty)
					.placeholder(R.drawable.avatar_empty).into(ivThumbnail);
		}
	}

    private final int CAMERA_REQUEST_CODE = 12;
    
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .start(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Forwarded so ControlChoosePhoto can act on returned results; it reports a chosen image
    	// through onSelectImageDone.
    	mAvatarControl.onActivityResult(requestCode,resultCode,data);
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// Permission answers go to ControlChoosePhoto as well.
    	mAvatarControl.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

	@Override
	public void onSelectImageDone() {
		// Setting imagePath here is what makes the next save upload the photo before the profile
		// update.
		mCropImageUri = mAvatarControl.getURI();
		imagePath = mAvatarControl.getURI().getPath();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Static, so it is shared by every instance of this activity and outlives it.
	 */
	static String desc = ""; 
	/**
	 * Stored industry id; setUpSpinner matches it against the fetched list to pick the first
	 * selection.
	 */
	int industryId;
	boolean inProgress;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			// Save is ignored while inProgress is true, so a second tap cannot start a parallel
			// upload or update. With a picked photo the upload runs first and its success chains
			// into updateUserDetails; every item still falls through to super.
			if(!inProgress){
				inProgress = true;
				if(imagePath!=null){
					uploadImage(imagePath);
				}
				else{
					updateUserDetails();
				}
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// File upload progress dialog

	protected void uploadImage(String imagePath) {

		pDialog.setTitle("Updating profile");
		pDialog.setCancelable(false);
		pDialog.setMessage("Please wait...");
		// The dialog shows before the null check, so the direct path to updateUserDetails also
		// runs under it, and that method dismisses it.
		pDialog.show();
		if(imagePath==null){
			updateUserDetails();
			return;
		}
		File image = new File(imagePath);
		// The file goes up as a generic binary part, with "profile" passed alongside it.
		TypedFile typedImage = new TypedFile("application/octet-stream", image);
		imagesApi.uploadImage(typedImage,"profile").observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.newThread()).subscribe(new MObserver<ImagesResponse>() {
			@Override
			public void onError(Throwable e) {
				if(!super.onError(e,context)) {
					Toast.makeText(context,"Image upload failed.", Toast.LENGTH_SHORT).show();
					pDialog.dismiss();
					inProgress = false;
				}
			}

			@Override
			public void onNext(ImagesResponse imagesResponse) {
				// inProgress is cleared here, before updateUserDetails starts its own request.
				inProgress = false;
				imageUrl=imagesResponse.getData().getUrl();
				// The new URL is stored in preferences now, before the profile update reports
				// success, and kept in imageUrl for the User object.
				pm.setImageUrl(imageUrl);
				updateUserDetails();				
			}
		});

	}

	private void updateUserDetails() {
		// The request is the User stored in preferences with the edited fields laid over it, so
		// fields not edited here keep their stored values.
		strFullName = etFullName.getText().toString();
		strCompany = etCompany.getText().toString();
		strDesignation = etDesignation.getText().toString();
		// Description takes the selected industry's name, not free text; it is null when the
		// spinner has no selection.
		strDescription = (String) spinnerIndustryTypes.getSelectedItem();
		// Any selected position replaces industry. With no selection (an empty list) the field keeps
		// its earlier value (null on first save), so the user's industry fields are sent and stored unchanged.
		if(spinnerIndustryTypes.getSelectedItemPosition() >=0){
			industry = industries.get(spinnerIndustryTypes.getSelectedItemPosition());
		}

		strEmail = etEmail.getText().toString();
		User u = new UserPreferences(context).getUserObject();
		u.FirstName = strFullName;
		u.Description = strDescription;
		u.Company = strCompany;
		u.Role = strDesignation;
		u.EmailId = strEmail;
		if(industry!=null){
			u.setIndustryId(industry.getId());
			u.setIndustryImage(industry.getImageUrl());
			u.setIndustryName(industry.getIndustryName());
		}
		// ImgUrl is replaced only when this screen uploaded a photo.
		if(imageUrl!=null){
			u.ImgUrl = imageUrl;
		}

		profileApi.updateProfile(u).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new MObserver<Response>() {
			@Override
			public void onError(Throwable e) {
				// Failure always dismisses the dialog and clears inProgress so save can be tried
				// again; the toast shows only when MObserver did not handle the error.
				pDialog.dismiss();
				inProgress = false;
				if(!super.onError(e,context)){
					Toast.makeText(context, "Failed to update", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onNext(Response response) {
				inProgress = false;
				app.notifyProfileUpdate();
				Toast.makeText(context, "Updated", Toast.LENGTH_LONG).show();
				// Preferences change only after the server accepts the update and mirror what was
				// sent; the industry fields stay untouched when industry is null. finish then
				// closes the screen.
				final UserPreferences pm = new UserPreferences(context);
				pm.setFullName(strFullName);
				pm.setDesignation(strDesignation);
				pm.setDescription(strDescription);
				pm.setCompany(strCompany);
				pm.setEmailId(strEmail);
				if(industry!=null){
					pm.setIndustryId(industry.getId());
					pm.setIndustryName(industry.getIndustryName());
					pm.setIndustryImage(industry.getImageUrl());
				}
				pDialog.dismiss();
				finish();
			}
		});

	}
}
