/*
 * Lets the user edit the products they trade, each as a product name with a set of trade roles,
 * and optionally pick a new profile picture. On create it builds the API clients and loads the
 * role names from the server, then inflates product rows, filling them from the stored trade
 * products. Each row pairs a product name field, which shows suggestions from a debounced server
 * search, with a multi-select role spinner. Saving validates the rows into a request body and
 * uploads a picked image first if there is one. It then sends the profile image URL and the
 * products one after the other, stores the returned product list and closes.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;
import com.weltevia.R;
import com.weltevia.adapters.AutocompleteProductsAdapter;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.holders.Role;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ImagesApi;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.TradeProduct;
import com.weltevia.network.request.TradeProductsWrapper;
import com.weltevia.network.response_models.ImagesResponse;
import com.weltevia.network.response_models.Product;
import com.weltevia.network.response_models.ProductsResponse;
import com.weltevia.network.response_models.RolesWrapper;
import com.weltevia.network.response_models.TradeProductResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeveloperControl;
import com.weltevia.utilities.LogUtil;
import com.weltevia.views.MultiSelectionSpinner;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.mime.TypedFile;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ProfileProductsEditActivity extends BaseActivity {

	private ImageView ivThumbnail;
	private ImageView ivCoverImage;

	/**
	 * Request code for the photo picker; onActivityResult matches the literal 12345, so the two
	 * values must stay equal.
	 */
	private int SELECT_PHOTO = 12345;
	/**
	 * File path of the picked image; while it is null, saving skips the upload and goes straight
	 * to the profile update.
	 */
	String imagePath = null;
	/**
	 * Shown for the whole upload and update sequence and dismissed when a request fails or the
	 * update succeeds.
	 */
	ProgressDialog pDialog = null;
	private LinearLayout wrapperProducts;
	private LayoutInflater inflater;
	private ActionBar actBar;
	private Context context;
	private ProfileApi profileApi;
	private ProductsApi productsApi;
	private ImagesApi imagesApi;
	private View footer;
	private Button btnAddMore;
	/**
	 * Set only when an image upload succeeds; updateUserDetails sends it as profile_image_url as
	 * it stands, null included.
	 */
	private String imageUrl = null;
	private List<TradeProductResponse> tradeRoles;
	private UserPreferences pm;
	/**
	 * One holder per inflated row, in display order; its size is the row count that addProductRow
	 * checks against the limit of five.
	 */
	private List<TradeRoleHolder> tradeRoleHolders = new ArrayList<>();
	/**
	 * Spinner positions index into this list, which is kept in the same order as rolesArr.
	 */
	private List<Role> roles = new ArrayList<>();
	/**
	 * Role names for the spinners; setUpProductList treats null as meaning the roles are not
	 * loaded yet.
	 */
	private String[] rolesArr;
	/**
	 * Rebuilt by every validation and read later by the update chain, so it always holds the rows
	 * as they were at the last save.
	 */
	private TradeProductsWrapper tradeRolesBody = new TradeProductsWrapper();
	/**
	 * Set when a save starts and cleared when validation fails or a request finishes; while it is
	 * set, further save taps are ignored.
	 */
	boolean inProgress;



	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		actBar = getSupportActionBar();
		if (actBar != null) {
			actBar.setDisplayHomeAsUpEnabled(true);
		}

		AnalyticsUtil.logPageOpened("Profile_View_Page");

		setContentView(R.layout.activity_profile_products_edit);

		profileApi = new RequestHelper(context).getBuilder().create(ProfileApi.class);
		productsApi = new RequestHelper(context).getBuilder().create(ProductsApi.class);
		imagesApi = new RequestHelper(context).getBuilder().create(ImagesApi.class);
		pm = new UserPreferences(context);

		// Not cancelable, so the user cannot dismiss it while requests are running.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("Updating profile");
		pDialog.setCancelable(false);
		pDialog.setMessage("Please wait...");
		inflater = getLayoutInflater();

		// init builds rows and may fetch roles, so the inflater and API clients above must already
		// be set.
		init();
	}

	public void init() {
		ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
		ivCoverImage = (ImageView) findViewById(R.id.ivCoverImage);
		wrapperProducts = (LinearLayout) findViewById(R.id.wrapperProducts);
		footer = findViewById(R.id.footer);
		btnAddMore = (Button) findViewById(R.id.btnAddMore);
		btnAddMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addProductRow();
			}
		});

		displayUserDetails();

		ivThumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			}
		});
		// Rows appear only once the roles have arrived, because the first call fetches them and
		// returns without building anything.
		setUpProductList();
	}

	/**
	 * Adds one empty row while there are fewer than five. The new row's index is the current
	 * count, so with three rows the new row is labelled 4. The footer holding the add button is
	 * hidden once five rows exist.
	 */
	private void addProductRow() {
		if (tradeRoleHolders.size() < 5) {
			View v = inflater.inflate(R.layout.inflatable_product_trade_role, wrapperProducts, false);
			TradeRoleHolder holder = new TradeRoleHolder(v, tradeRoleHolders.size());
			tradeRoleHolders.add(holder);
			wrapperProducts.addView(v);
			if (tradeRoleHolders.size() >= 5) {
				footer.setVisibility(View.GONE);
			}
		}
	}

	private void setUpProductList() {
		// Roles must be loaded before rows can be built; getRoles() calls back here
		if (rolesArr == null) {
			getRoles();
		} else {
			tradeRoles = pm.getTradeProducts();
			// Builds max(5, stored count) rows, filling the first ones from storage. For example,
			// 2 stored products give 5 rows with rows 1 and 2 filled, and 7 stored products give 7
			// rows.
			int numberOfProductRows = 5;
			int iLim = numberOfProductRows;
			int jLim = tradeRoles.size();
			int kLim = Math.max(iLim, jLim);
			for (int k = 0; k < kLim; k++) {
				View v = inflater.inflate(R.layout.inflatable_product_trade_role, wrapperProducts, false);
				TradeRoleHolder holder = new TradeRoleHolder(v, k);
				if (k < tradeRoles.size()) {
					holder.init(tradeRoles.get(k));
				}
				tradeRoleHolders.add(holder);
				wrapperProducts.addView(v);
			}
		}
	}

	/**
	 * Fetches the roles on a new thread and handles the result on the main thread. On success it
	 * builds rolesArr in list order and calls setUpProductList again, which then takes the
	 * row-building branch. On failure only a toast is shown and no rows are built.
	 */
	private void getRoles() {
		profileApi.getRoles()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.newThread())
				.subscribe(new MObserver<RolesWrapper>() {
					@Override
					public void onError(Throwable e) {
						// The toast appears only when the shared MObserver handler returns false
						// for this error.
						if (!super.onError(e, context))
							Toast.makeText(context, "Failed to fetch roles", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onNext(RolesWrapper rolesWrapper) {
						roles = rolesWrapper.getRoles();
						rolesArr = new String[roles.size()];
						int i = 0;
						for (Role role : roles) {
							rolesArr[i] = role.getName();
							i++;
						}
						setUpProductList();
					}
				});
	}

	/**
	 * The local pm and imageUrl shadow the fields of the same names. The avatar path is appended
	 * to the base URL from DeveloperControl, while the cover image is loaded as a full URL. For
	 * both, null, empty or the literal text "null" fall back to the default drawable.
	 */
	private void displayUserDetails() {
		UserPreferences pm = new UserPreferences(this);
		String imageUrl = pm.getImageUrl();
		if (imageUrl != null && imageUrl.length() != 0 && !imageUrl.equals("null")) {
			Picasso.with(this).load(DeveloperControl.getImageUrl(this) + imageUrl).fit().centerCrop()
					.error(R.drawable.avatar_empty).placeholder(R.drawable.avatar_empty).error(R.drawable.avatar_empty).into(ivThumbnail);
		} else {
			Picasso.with(this).load(R.drawable.avatar_empty).fit().centerCrop()
					.error(R.drawable.avatar_empty).placeholder(R.drawable.avatar_empty).into(ivThumbnail);
		}

		imageUrl = pm.getIndustryImage();
		if (imageUrl != null && imageUrl.length() != 0 && !imageUrl.equals("null")) {
			Picasso.with(this).load(imageUrl).fit().centerCrop()
					.error(R.drawable.profle_cover_image_default).placeholder(R.drawable.profle_cover_image_default).error(R.drawable.profle_cover_image_default).into(ivCoverImage);
		} else {
			Picasso.with(this).load(R.drawable.profle_cover_image_default).fit().centerCrop()
					.error(R.drawable.profle_cover_image_default).placeholder(R.drawable.profle_cover_image_default).into(ivCoverImage);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		InputStream ImageStream = null;
		switch (requestCode) {
			// Only the photo picker result is handled; a cancelled pick or a missing intent leaves
			// imagePath unchanged.
			case 12345:
				if (resultCode == RESULT_OK && imageReturnedIntent != null) {

					try {
						Uri selectedImage = imageReturnedIntent.getData();
						ImageStream = getContentResolver().openInputStream(selectedImage);

						// Asks the content resolver for the DATA column of the picked item to get
						// a file path for upload and display.
						String[] filePath = {MediaStore.Images.Media.DATA};
						Cursor c = getContentResolver().query(selectedImage, filePath,
								null, null, null);
						c.moveToFirst();
						imagePath = c.getString(0);
						c.close();

						// Skips Picasso's memory cache so the newly picked file is decoded and
						// shown.
						Picasso.with(this).load(new File(imagePath)).skipMemoryCache().into(ivThumbnail);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (ImageStream != null) {
							try {
								ImageStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// Validation runs first and clears the flag itself on failure. A picked image is uploaded
		// before the profile update, and the upload then starts the update.
		case R.id.action_save:
			if (!inProgress) {
				inProgress = true;
				if(!generateTradeRoleBody()){
					LogUtil.log("############# Trade Roles Body Invalid ##############");
					inProgress = false;
					break;
				}
				LogUtil.log("############# Trade Roles Body Valid ##############");

				if(imagePath==null){
					updateUserDetails();
				}else{
					uploadImage(imagePath);
				}

			}
			break;

		default:
			break;
		}

		// Every item, handled or not, still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only when every row is blank or complete and at least one row is complete.
	 * Blank rows are skipped. A row with roles but no name, or a name but no roles, marks its name
	 * field for an error. Because later rows overwrite earlier ones, the last half-filled row gets
	 * the message. For example, row 1 as "Rice" with two roles and row 2 with roles but no name
	 * puts "Please enter product name" on row 2.
	 */
	private boolean generateTradeRoleBody(){
		tradeRolesBody = new TradeProductsWrapper();
		EditText etError = null;
		String errorMessage = null;
		for (TradeRoleHolder holder : tradeRoleHolders){
			String productName = holder.actvProductName.getText().toString();
			holder.actvProductName.setError(null);
			List<Integer> selectedPositions = holder.spinner.getSelectedPositions();
			List<Role> selectedTradeRoles = new ArrayList<>();
			// Positions outside the loaded role list are dropped, so a spinner position never
			// indexes past roles.
			for (Integer i : selectedPositions){
				if(i < roles.size()){
					selectedTradeRoles.add(roles.get(i));
				}
			}
			if (selectedTradeRoles.size() == 0 && productName.length() == 0){
				continue;
			}
			else if(selectedTradeRoles.size() > 0 && productName.length() == 0 ){
				LogUtil.log("############# Product Name Empty ##############");
				etError = holder.actvProductName;
				errorMessage = "Please enter product name";
				continue;
			}
			else if(selectedTradeRoles.size() == 0 && productName.length() > 0 ){
				LogUtil.log("############# Product Role Empty ##############");
				etError = holder.actvProductName;
				errorMessage = "Please select roles for this product";
				continue;
			}
			// The product id is sent only when a suggestion was picked from the dropdown and the
			// name was not edited afterwards; other names go with a null id.
			Integer integer = holder.selectedProduct!=null && productName.equals(holder.selectedText) ? holder.selectedProduct.getId() : null;
			TradeProduct tp = new TradeProduct(productName, integer, selectedTradeRoles);
			tradeRolesBody.add(tp);
		}
		LogUtil.log("############# Trade Roles Body ############## : "+tradeRolesBody);
		// An empty body with no other error points the message at the first row, when one exists.
		if (etError == null && tradeRolesBody.isEmpty() && !tradeRoleHolders.isEmpty()){
			etError = tradeRoleHolders.get(0).actvProductName;
			errorMessage = "Please add at least 1 product";
		}
		LogUtil.log("############# Trade Roles Showing Error ##############");
		if(etError!=null){
			etError.setError(errorMessage);
			etError.requestFocus();
			return false;
		} else{
			LogUtil.log("############# Trade Roles No Error Yay!!! ##############");
			// With no error the body is non-empty whenever rows exist, so false here means there
			// were no rows at all, and no message is shown.
			return !tradeRolesBody.isEmpty();
		}

	}

	/**
	 * Sends the file as application/octet-stream with the type "profile". On success the returned
	 * URL is kept in the field and in preferences before the profile update runs.
	 */
	protected void uploadImage(String imagePath) {
		pDialog.show();
		if (imagePath == null) {
			updateUserDetails();
		} else {
			File image = new File(imagePath);
			TypedFile typedImage = new TypedFile("application/octet-stream", image);
			imagesApi.uploadImage(typedImage, "profile")
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.newThread())
					.subscribe(new MObserver<ImagesResponse>() {
						@Override
						public void onError(Throwable e) {
							pDialog.dismiss();
							inProgress = false;
							if (!super.onError(e, context)) {
								Toast.makeText(context, "Image upload failed.", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onNext(ImagesResponse imagesResponse) {
							inProgress = false;
							imageUrl = imagesResponse.getData().getUrl();
							pm.setImageUrl(imageUrl);
							updateUserDetails();
						}
					});
		}
	}

	/**
	 * Chains two requests with flatMap: the profile image update goes first, and the roles update
	 * starts only after it emits. The User delivered to the observer comes from the roles update,
	 * and the first response is used only as the trigger.
	 */
	private void updateUserDetails() {
		pDialog.show();
		User u = new UserPreferences(context).getUserObject();
		// Only the User object read from preferences is changed here.
		if (imageUrl != null) {
			u.ImgUrl = imageUrl;
		}
		JsonObject jObj = new JsonObject();
		jObj.addProperty("profile_image_url", imageUrl);
		profileApi.updateProfileWithJson(jObj)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.newThread())
				.flatMap(new Func1<Response, Observable<User>>() {
					@Override
					public Observable<User> call(Response response) {
						return profileApi.updateRoles(tradeRolesBody)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeOn(Schedulers.newThread());
					}
				})
				.subscribe(new MObserver<User>() {
					@Override
					public void onError(Throwable e) {
						pDialog.dismiss();
						inProgress = false;
						if (!super.onError(e, context)) {
							Toast.makeText(context, "Failed to update", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onNext(User user) {
						inProgress = false;
						app.notifyProfileUpdate();
						Toast.makeText(context, "Updated", Toast.LENGTH_LONG).show();
						// Stores the product list the server returned, so the next screen load
						// builds rows from it.
						pm.setTradeProducts(user.getProductList());
						pDialog.dismiss();
						finish();
					}
				});
	}


	/**
	 * One product row: it holds the row's views, its suggestion state and its search subscription.
	 */
	private class TradeRoleHolder {

		View v,rootView;
		MultiSelectionSpinner spinner;
		TextView tvLabel;
		AutoCompleteTextView actvProductName;
		private final AutocompleteProductsAdapter adapter;
		/**
		 * Set when a suggestion is tapped, together with selectedText; validation sends the
		 * product id only if the field still equals selectedText.
		 */
		Product selectedProduct;
		String selectedText;
		List<Product> optionsList = new ArrayList<>();
		/**
		 * The first text-change event arrives on subscription, not from typing, and this flag
		 * drops it.
		 */
		boolean firstTime = true;

		public TradeRoleHolder(View v, int k) {
			this.v = v;
			rootView = v.findViewById(R.id.rootView);
			spinner = (MultiSelectionSpinner) v.findViewById(R.id.spinnerTradeRole);
			tvLabel = (TextView) v.findViewById(R.id.tvProductLabel);
			// Uses rolesArr, so a holder may only be built after the roles have loaded.
			spinner.setItems(rolesArr, getString(R.string.products_profile_product_role_hint));
			spinner.setSelection(new String[]{});
			actvProductName = (AutoCompleteTextView) v.findViewById(R.id.etProductName);
			actvProductName.setThreshold(1);
			adapter = new AutocompleteProductsAdapter(ProfileProductsEditActivity.this, optionsList);
			actvProductName.setAdapter(adapter);
			// Replaces every % in the label with the 1-based row number, so k = 0 gives 1.
			tvLabel.setText(getString(R.string.products_profile_your_product).replace("%", (k + 1) + ""));
			actvProductName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectedProduct = (Product)parent.getItemAtPosition(position);
					selectedText = actvProductName.getText().toString();
				}
			});

			// Searches the server each time typing pauses for 600 ms. Empty text clears the
			// suggestions instead of searching. Each search turns its own failure into an empty
			// result, so one failed request does not end the subscription for the row.
			RxTextView.textChangeEvents(actvProductName)
					.debounce(600, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.filter(new Func1<TextViewTextChangeEvent, Boolean>() {
						@Override
						public Boolean call(TextViewTextChangeEvent textViewTextChangeEvent) {
							// The first event is emitted on subscription, not by the user
							if (firstTime) {
								firstTime = false;
								return false;
							} else if(textViewTextChangeEvent==null || textViewTextChangeEvent.text().toString().length() == 0){
								adapter.clear();
								adapter.getFilter().filter(null);
								return false;
							} else{
								return true;
							}
						}
					})
					.flatMap(new Func1<TextViewTextChangeEvent, Observable<ProductsResponse>>() {
						@Override
						public Observable<ProductsResponse> call(TextViewTextChangeEvent textViewTextChangeEvent) {
							return productsApi.getFilteredProducts(textViewTextChangeEvent.text().toString())
									.subscribeOn(Schedulers.newThread())
									.onErrorResumeNext(Observable.<ProductsResponse>empty());
						}
					})
					.flatMap(new Func1<ProductsResponse, Observable<List<Product>>>() {
						@Override
						public Observable<List<Product>> call(ProductsResponse productsResponse) {
							return Observable.just(productsResponse.getProducts());
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new MObserver<List<Product>>() {
						@Override
						public void onError(Throwable e) {
							LogUtil.log("Error" + e.getMessage());
							e.printStackTrace();
						}

						@Override
						public void onNext(List<Product> products) {
							// Replaces the suggestions, filters them by the current text and opens
							// the dropdown.
							adapter.clear();
							adapter.addAll(products);
							adapter.getFilter().filter(actvProductName.getText());
							actvProductName.showDropDown();
							LogUtil.log("Dropdown shown");
						}
					});
		}

		/**
		 * Fills the row from a stored product: it sets the name text and selects spinner entries
		 * by matching role names.
		 */
		public void init(TradeProductResponse tradeRole) {
			actvProductName.setText(tradeRole.getProductName());
			String[] s = new String[tradeRole.getTradeRoles().size()];
			int i = 0;
			for (Role r : tradeRole.getTradeRoles()) {
				LogUtil.log("Trade Role" + r.getName());
				s[i] = r.getName();
				i++;
			}
			spinner.setSelection(s);
		}
	}

}
