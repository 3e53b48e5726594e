/*
 * Shows one quote message as a read-only form. The quote is a JSON array of key/value entries: the
 * first entry names the form and may override the header's owner, company and time, and each later
 * entry becomes a table row. Tapping the table or the edit item opens CreateQuote. The email item
 * renders the form to an image on a worker thread and offers it through a share chooser, and the
 * forward item opens a recipient picker. Any OK result from a started activity is handed to the
 * host, which is then finished.
 */
package com.weltevia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltevia.R;
import com.weltevia.activities.ActivityChooseRecipient;
import com.weltevia.activities.CreateQuote;
import com.weltevia.activities.QuotePager;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.DraftUploadStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DateUtils;
import com.weltevia.xmpp.models.CompanyMessageData;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class QuotePageFragment extends BaseFragment {
	
	private UserPreferences pm;

	/**
	 * Request code for CreateQuote; onActivityResult does not check it, because every OK result is
	 * handled the same way.
	 */
	private int Quote = 43566;
	
	private View form;
	private TableLayout formTable;
	private ActionBar actionBar;
	
	private QuotePager parentActivity;
	
	private String data;
	TextView formName;
	TextView formUserName;
	TextView formDate;
	TextView formUserCompany;
	
	public final static int CHOOSE_CONTACT = 24148;
	
	private SSMessage message;
	
	private ProgressDialog pd;
	
	@SuppressLint("ValidFragment")
	public QuotePageFragment(SSMessage message){
		this.message = message;
		data = message.Body;
		// Outgoing OA bodies are Gson JSON of CompanyMessageData, and only their text holds the
		// quote array. Incoming messages and other categories keep the raw body.
		if(message.getCategory() == SSMessage.CATEGORIES.OA && !message.Incoming){
			CompanyMessageData msg = new Gson().fromJson(data, CompanyMessageData.class);
			data = msg.getText();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pm = new UserPreferences(this.getActivity());
		
		// The host must be a QuotePager, or this cast throws; its isDraft and resources are used
		// later.
		parentActivity = (QuotePager)getActivity();
		
		AnalyticsUtil.logPageOpened("Quote_View_Page");
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		setHasOptionsMenu(true);
		
		// One dialog is made here and reused: the email item shows it, and it is dismissed either
		// on failure or when onResume runs on return from the chooser.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("Please wait...");
		pd.setCancelable(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// On success, the share chooser pauses this fragment while the dialog is still showing, so
		// it is closed here when the fragment comes back.
		if(pd!=null && pd.isShowing()){
			pd.dismiss();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.form, container, false);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		formName = (TextView)v.findViewById(R.id.form_name);
		formUserName = (TextView)v.findViewById(R.id.form_user_name);
		formDate = (TextView)v.findViewById(R.id.form_date);
		formUserCompany = (TextView)v.findViewById(R.id.form_user_company);
		
		if(message.Incoming){
			// The sender id must be numeric text, or Integer.valueOf throws.
			User contact = DB.getContactById(getActivity(), Integer.valueOf(message.getSenderId()));
			if (contact != null){
				formUserName.setText(contact.FirstName);
				formUserCompany.setText(contact.Company);
			}else{
				// With no stored contact, the raw id is shown and the company keeps its layout
				// default.
				formUserName.setText(message.getSenderId());
			}
		}else{
			formUserName.setText(pm.getFullName());
			formUserCompany.setText(pm.getCompany());
		}
		// These header values can be replaced by setHeader if the first quote entry carries owner,
		// company or created_at.
		formDate.setText(DateUtils.getDateNumericalWithTimeLang(parentActivity, message.TimeStamp));
		
		formTable = (TableLayout)v.findViewById(R.id.wrapper);
		form = v.findViewById(R.id.form);
		
		// This must come after the header views are found, because setHeader writes into them.
		populateQuote();

		formTable.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editQuote();
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.view_quote_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = true;

		if (item.getItemId() == R.id.action_email) {
			pd.setTitle("Generating Quote");
			pd.show();
			
			// Rendering and the media store insert run off the UI thread; the dialog was shown
			// just before.
			new Thread(new Runnable(){
				@Override
				public void run() {
					generateQuoteAndEmail();
				}
			}).start();
		}
		else if (item.getItemId() == R.id.action_edit) {
			editQuote();
		}
		else if(item.getItemId() == R.id.action_forward){
			// Only a null body is refused.
			if(message.Body != null){
				pickContactToForward();
			}else{
				Toast.makeText(getActivity(), "Quote empty.", Toast.LENGTH_LONG).show();
			}
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private void pickContactToForward(){
		Intent i = new Intent(getActivity(), ActivityChooseRecipient.class);
		startActivityForResult(i, CHOOSE_CONTACT);
	}
	
	private void editQuote(){
		Intent createQuote = new Intent(getActivity(), CreateQuote.class);
		createQuote.putExtra("Quote", data);
		// The edited quote text and the parent's draft state go to the editor.
		createQuote.putExtra("Template", 111);
		createQuote.putExtra("Draft", parentActivity.isDraft());
		startActivityForResult(createQuote, Quote);
	}
	
	private void generateQuoteAndEmail(){

		//Archive/Share quote to third party folder
		saveThirdPartyShareInFolder();
		
		//Do actual sharing
		try
		{
			// The view is drawn at its current laid-out size from this worker thread.
			Bitmap bitmap = getBitmapFromView(form);
			
			// If insertImage returns null, Uri.parse throws and the catch below reports the
			// failure.
			final String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, DateUtils.getFileNameStamp(), null);
			
			Uri screenshotUri = Uri.parse(path);
	
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Quote from "+(new UserPreferences(getActivity().getApplicationContext()).getFullName()));
			emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.social_email));
			emailIntent.setType("image/png");
			startActivity(Intent.createChooser(emailIntent, parentActivity.getResources().getString(R.string.share_title)));
			
		}catch(Exception e){
			// This code runs on the worker thread, so the toast and dismiss are posted to the UI
			// thread.
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(getActivity(), "Failed to save image", Toast.LENGTH_SHORT).show();
					
					pd.dismiss();
				}
			});
		}
	}
	
	private void saveThirdPartyShareInFolder(){
		// A copy of the quote with category 4 is stored, then broadcast as the "Draft" extra. This
		// happens before the image step, so the copy stays even when sharing fails.
		SSMessage m = new SSMessage(data);
		m.setCategory(4);
		
		DB.addMessage(parentActivity, m);
		Intent i = new Intent(parentActivity, DraftUploadStarterReceiver.class);
		i.putExtra("Draft", m);
		parentActivity.sendBroadcast(i);
	}
	
	// Actual process of drawing the bitmap
	public Bitmap getBitmapFromView(View view){
		
		// A view with zero width or height makes createBitmap throw IllegalArgumentException,
		// which the email path catches.
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		Drawable bgDrawable = view.getBackground();
		
		// The background is painted first so the form's transparent areas are not left empty; with
		// no background, white is used.
		if (bgDrawable != null) {
		    bgDrawable.draw(canvas);
		} else{
		    canvas.drawColor(Color.WHITE);
		}
		
		view.draw(canvas);
		return returnedBitmap;
	}
	
	public void populateQuote(){
		
		try{
		
			// Parsing stops at the first bad entry, for example a non-array body or a missing
			// "key" or "value". Rows added before it stay, and the exception is only printed.
			JSONArray jArr = new JSONArray(data);
			for(int i=0; i < jArr.length(); i++){
				JSONObject jObj = jArr.getJSONObject(i);
				
				// The header is set before key and value are read, so it is applied even if that
				// read then fails.
				if(i == 0) setHeader(jObj);
				
				String key = jObj.getString("key");
				String value = jObj.getString("value");
				boolean flag = false;
				
				if(jObj.has("_flag")) flag = jObj.getBoolean("_flag");
				
				// For three entries, entry 0 sets the form name, and entries 1 and 2 become rows
				// with one divider after row 1 only.
				if(i == 0){
					formName.setText(value);
				}else{
					// The row is inflated unattached so its child views can be filled before
					// addView.
					final TableRow row = (TableRow)LayoutInflater.from(getActivity()).inflate(R.layout.form_row_viewable, formTable, false);
					final View root = row.findViewById(R.id.quoteRow);
					final TextView keyView = (TextView)row.findViewById(R.id.editquoteKey);
					final TextView valueView = (TextView)row.findViewById(R.id.editquoteValue);
					
					if(flag){
						// An entry with "_flag" true gets the highlighted background; a missing
						// flag means false.
						root.setBackgroundColor(getResources().getColor(R.color.quote_list_item_selected));
					}
					
					keyView.setText(key);
					valueView.setText(value);
					
					formTable.addView(row);
					
					// add separator row to all but last
					if(i < jArr.length() - 1) LayoutInflater.from(getActivity()).inflate(R.layout.message_quote_table_divider, formTable);
				}
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void setHeader(JSONObject jObj){
		try{
			if(jObj.has("owner")) formUserName.setText(jObj.getString("owner"));
			if(jObj.has("company")) formUserCompany.setText(jObj.getString("company"));
			// created_at is in seconds and is multiplied by 1000 to get the milliseconds that Date
			// expects.
			if(jObj.has("created_at")) formDate.setText(DateUtils.getDateNumericalWithTimeLang(parentActivity, new Date(jObj.getLong("created_at")*1000L)));
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled result leaves the fragment open.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == CHOOSE_CONTACT){
				// For a forward, the quote is attached under "Quote" for the caller.
				data.putExtra("Quote", this.data);
			}
			// An edit result is passed on exactly as CreateQuote returned it.
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}
	
}
