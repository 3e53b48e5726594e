/*
 * Lets the user edit their profile: name, company, designation, industry and profile picture. On
 * start it fetches the industry list into a spinner and fills the fields from UserPreferences.
 * Tapping the picture opens an image picker, and the chosen file's path is kept in imagePath. The
 * done menu action validates the input and then goes through uploadImage, which uploads any new
 * picture first, and then setUserDetails, which sends the profile update. Only after the server
 * accepts the update are the values written to preferences and HomeActivity opened. The request
 * callbacks read shared fields (fullName, company, industry, imageUrl) that earlier steps set, so
 * the steps must run in that order.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.weltevia.blueprints.App;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ImagesApi;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ImagesResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.IndustryTypeWrapper;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.FileDownloadStarterReceiver;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.FileSystemManager;
import com.weltevia.utilities.LogUtil;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedFile;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfileSetup extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the picker started in onClick; onActivityResult acts only on results
     * carrying this code.
     */
    static final int SELECT_PHOTO = 12345;
    EditText etFullName, etCompany, etDesignation;
    ImageView iv;
    String fullName, designation, company, imageUrl;
    /**
     * Stays null until a picked image resolves to a file path, and null means the profile keeps
     * its current picture.
     */
    String imagePath = null;

    ProgressDialog pDialog;
    /**
     * Assigned in displayUserDetails during onCreate; setUserDetails and downloadImage call
     * pm.getId() and pm.getImageUrl() on it, so they depend on that having run.
     */
    private UserPreferences pm;

    ProfileApi profileApi;
    private ImagesApi imagesApi;

    private Spinner spinnerIndustryTypes;
    private ImageView ivCoverImage;
    private String strDescription;
    private IndustryType industry;
    /**
     * Starts empty and is replaced when the industry request returns; spinner positions index
     * straight into this list.
     */
    private List<IndustryType> industries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Profile_Setup_Page");

        profileApi = new RequestHelper(this).getBuilder().create(ProfileApi.class);
        imagesApi = new RequestHelper(this).getBuilder().create(ImagesApi.class);
        setContentView(R.layout.activity_profile_setup);
        iv = (ImageView) findViewById(R.id.profilePicture);
        ivCoverImage = (ImageView) findViewById(R.id.ivCoverImage);
        pDialog = new ProgressDialog(this);
        etFullName = (EditText) findViewById(R.id.fullName);
        etCompany = (EditText) findViewById(R.id.company);
        etDesignation = (EditText) findViewById(R.id.designation);
        spinnerIndustryTypes = (Spinner) findViewById(R.id.spinnerIndustryTypes);
        // The industry request runs asynchronously, so the spinner stays empty until the response
        // arrives on the main thread.
        initializeIndustryTypesSpinner();
        displayUserDetails();

        iv.setOnClickListener(this);
    }

    private void initializeIndustryTypesSpinner() {
        // The request runs on a new thread and results are delivered on the main thread, so
        // setUpSpinner can touch views directly.
        profileApi.getIndustryTypes().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<IndustryTypeWrapper>() {
                    @Override
                    public void onError(Throwable e) {
                        // The base MObserver handler gets the error first, and the toast is shown
                        // only when it returns false.
                        if(!super.onError(e, ProfileSetup.this)) {
                            Toast.makeText(ProfileSetup.this, "Failed to fetch industries", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(IndustryTypeWrapper industryTypeWrapper) {
                        industries = industryTypeWrapper.getIndustries();
                        setUpSpinner();
                    }
                });
    }

    private void setUpSpinner() {
        // Builds the spinner labels in the same order as industries, so a spinner position maps to
        // the same index in the list.
        List<String> industryTypes = new ArrayList<>();
        for(IndustryType industry : industries) {
            industryTypes.add(industry.getIndustryName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, industryTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIndustryTypes.setAdapter(adapter);
        spinnerIndustryTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String imageUrl = industries.get(position).getImageUrl();
                // A missing URL, an empty one or the literal text "null" all fall back to the
                // bundled default cover image.
                if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equals("null")) {
                    Picasso.with(ProfileSetup.this).load(R.drawable.profle_cover_image_default).fit().centerCrop().error(R.drawable.profle_cover_image_default).placeholder(R.drawable.profle_cover_image_default).into(ivCoverImage);
                } else {
                    Picasso.with(ProfileSetup.this).load(imageUrl).fit().centerCrop().error(R.drawable.profle_cover_image_default).placeholder(R.drawable.profle_cover_image_default).error(R.drawable.profle_cover_image_default).into(ivCoverImage);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Entry point after validation: shows a non-cancelable progress dialog, then either uploads
     * the new picture or goes straight to the profile update.
     */
    protected void uploadImage(String imagePath) {
        pDialog.setTitle("Updating profile");
        pDialog.setCancelable(false);
        pDialog.setMessage("Please wait...");
        pDialog.show();

        if (imagePath == null) {
            // No new picture was picked, so nothing is uploaded and imageUrl stays as it is.
            setUserDetails();
        } else {
            File image = new File(imagePath);
            // The file is sent as a generic binary part, and the second argument of uploadImage is
            // "profile".
            TypedFile typedImage = new TypedFile("application/octet-stream", image);

            imagesApi.uploadImage(typedImage, "profile").observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new MObserver<ImagesResponse>() {
                        @Override
                        public void onError(Throwable e) {
                            if(!super.onError(e, ProfileSetup.this)) {
                                Toast.makeText(ProfileSetup.this, "Image upload failed.", Toast.LENGTH_SHORT).show();
                                pDialog.dismiss();
                            }
                        }

                        @Override
                        public void onNext(ImagesResponse imagesResponse) {
                            // The returned URL is kept in the field so setUserDetails can put it
                            // on the user and, on success, in preferences.
                            imageUrl = imagesResponse.getData().getUrl();
                            pDialog.dismiss();
                            setUserDetails();
                        }
                    });
        }
    }

    /**
     * Reads the form, copies it onto the stored User object and sends it to the server;
     * preferences change only in the success callback.
     */
    private void setUserDetails() {
        // With no new picture, the stored image URL is fetched again into the local file. With a
        // new picture, the picked file is copied locally, and the uploaded URL is stored in
        // preferences once the server accepts the update.
        if (imagePath == null) {
            String imgUrl = pm.getImageUrl();
            if (imgUrl != null && imgUrl.length() > 0) {
                downloadImage(imgUrl);
            }
        } else {
            FileSystemManager.saveLocalImage(this, "user_" + pm.getId(), imagePath);
        }

        fullName = etFullName.getText().toString();
        designation = etDesignation.getText().toString();
        company = etCompany.getText().toString();
        // The selected label becomes the user's description, and the industry comes from the same
        // position in industries.
        strDescription = (String) spinnerIndustryTypes.getSelectedItem();
        // inputValid has already rejected INVALID_POSITION, which is what an empty or unset
        // spinner reports, so this index lies inside the list.
        industry = industries.get(spinnerIndustryTypes.getSelectedItemPosition());

        // Starts from the user object held in preferences so that fields this screen does not edit
        // are sent back unchanged.
        User user = new UserPreferences(this).getUserObject();
        user.FirstName = fullName;
        user.Role = designation;
        user.Company = company;
        user.Description = strDescription;
        // Without an upload in this session, the user's existing ImgUrl is left as stored.
        if (imageUrl != null) {
            user.ImgUrl = imageUrl;
        }
        user.setIndustryId(industry.getId());
        user.setIndustryImage(industry.getImageUrl());
        user.setIndustryName(industry.getIndustryName());

        profileApi.updateProfile(user).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        // The dialog is dismissed before the error handling so the screen can be
                        // used again whichever branch follows.
                        pDialog.dismiss();
                        if(!super.onError(e, ProfileSetup.this)) {
                            Toast.makeText(ProfileSetup.this, "Failed to update", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(Response response) {
                        ((App) getApplication()).notifyProfileUpdate();
                        // This local instance hides the field of the same name; both read and
                        // write the same preferences.
                        UserPreferences pm = new UserPreferences(ProfileSetup.this);
                        pm.setFullName(fullName);
                        pm.setDesignation(designation);
                        pm.setCompany(company);
                        pm.setDescription(strDescription);
                        pm.setIndustryId(industry.getId());
                        pm.setIndustryName(industry.getIndustryName());
                        pm.setIndustryImage(industry.getImageUrl());
                        // The stored image URL is replaced only when a new picture was uploaded.
                        if (imageUrl != null) {
                            pm.setImageUrl(imageUrl);
                        }
                        Toast.makeText(getApplicationContext(), "Updated", Toast.LENGTH_LONG).show();
                        pDialog.dismiss();
                        // Opens HomeActivity and finishes this screen, so Back does not come back
                        // here.
                        done();
                    }
                });
    }

    /**
     * Asks FileDownloadStarterReceiver, by broadcast, to fetch imgUrl into the app's image
     * directory under "user_" plus the user id, e.g. id 42 gives "user_42", the same name
     * saveLocalImage uses.
     */
    private void downloadImage(String imgUrl) {
        String filename = "user_" + pm.getId();
        String outputPath = FileSystemManager.getImageDirectoryPath(this) + filename;
        Intent intent = new Intent(this, FileDownloadStarterReceiver.class);
        intent.putExtra("URL", imgUrl);
        intent.putExtra("OUTPUT_PATH", outputPath);
        sendBroadcast(intent);
    }

    private void done() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Creates the preferences field before filling the form from it; the picture loads only when a
     * stored URL exists, otherwise the layout's image is kept.
     */
    private void displayUserDetails() {
        pm = new UserPreferences(getApplicationContext());
        etFullName.setText(pm.getFullName());
        etCompany.setText(pm.getCompany());
        etDesignation.setText(pm.getDesignation());
        String imgUrl = pm.getImageUrl();
        if (imgUrl != null && imgUrl.length() > 0) {
            // The stored value is joined after the base URL from DeveloperControl.getImageUrl to
            // form the address Picasso loads.
            imgUrl = DeveloperControl.getImageUrl(getApplicationContext()) + imgUrl;
            Picasso.with(getApplicationContext()).load(imgUrl).placeholder(R.drawable.avatar_empty).fit().centerCrop().into(iv);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_setup_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // Nothing is sent and no dialog appears until the form passes validation.
                if (inputValid()) {
                    uploadImage(imagePath);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops at the first failing check, so at most one message is shown, e.g. an empty name is
     * flagged and the company is not checked yet.
     */
    private boolean inputValid() {
        boolean isValid = false;
        // The trimmed values feed only these checks; setUserDetails reads the fields again when it
        // builds the update.
        fullName = etFullName.getText().toString().trim();
        if (TextUtils.isEmpty(fullName)) {
            etFullName.setError("Name cannot be left empty");
        } else {
            company = etCompany.getText().toString().trim();
            // After trimming, the company must have at least two characters, so " A " becomes "A"
            // and is rejected.
            if (TextUtils.isEmpty(company) || company.length() < 2) {
                etCompany.setError("Company name is mandatory.");
            } else if (spinnerIndustryTypes.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                Toast.makeText(this, "Please select an industry.", Toast.LENGTH_LONG).show();
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Turns the picker's content URI into a file path through the MediaStore DATA column, previews
     * it and keeps it in imagePath for the next upload.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        InputStream imageStream = null;

        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK && data != null) {

            try {
                Uri selectedImage = data.getData();
                // openInputStream throws FileNotFoundException when the URI cannot be opened,
                // which skips the path lookup and leaves imagePath unchanged.
                imageStream = getContentResolver().openInputStream(selectedImage);
                Cursor cursor = getContentResolver().query(selectedImage, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                // If the query gives no row or a null path, the picture is not replaced and the
                // user sees a failure toast instead.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    imagePath = cursor.getString(0);
                    Picasso.with(getApplicationContext()).load(new File(imagePath)).error(R.drawable.avatar_edit_blur).fit().centerCrop().into(iv);
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    LogUtil.log("Cursor is null.");
                    Toast.makeText(this, "Failed to pick image.", Toast.LENGTH_LONG).show();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the stream whether the lookup worked or not; a failing
                // close is only printed.
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The call to super runs for every request code, including results that were not handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

}
