/*
 * Loads the user's subscribed products together with exchange rates, then builds one of three
 * quotes on demand and opens QuoteViewActivity with it as a JSON string under "QUOTE". getProducts
 * zips both requests, so products and exchangeRates are set together in onNext, and the three
 * generators only read those fields. Each quote is an array whose first object is a header from
 * getHeader, followed by one key/value object per product. Until onNext runs, products is the
 * empty initial list, so a quote holds only its header.
 */
package com.weltevia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ExchangeRateApi;
import com.weltevia.network.apis.ProductsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ErrorResponse;
import com.weltevia.network.response_models.ExchangeRateResponse;
import com.weltevia.network.response_models.ExchangeRates;
import com.weltevia.network.response_models.PricesResponse;
import com.weltevia.network.response_models.Product;
import com.weltevia.network.response_models.ProductsResponse;
import com.weltevia.network.response_models.Stats;
import com.weltevia.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class PriceQuoteGeneratorActivity extends BaseActivity {

	TextView tvGenerateExworksPrices;
	TextView tvGenerateFobPrices;
	TextView tvGenerateMarketUpdate;

	ProductsApi productsApi;
	ExchangeRateApi exchangeRateApi;
	ProgressDialog pd;
	Subscription subscription;

	UserPreferences pm;

	/**
	 * Same object as this; used where the anonymous listeners and the observer need the activity.
	 */
	Context context;

	/**
	 * Replaced as a whole in onNext; starts empty so the generators can run before data arrives.
	 */
	List<Product> products = new ArrayList<Product>();
	/**
	 * Null until onNext; read only inside the FOB product loop.
	 */
	ExchangeRates exchangeRates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.activity_price_quote_generator);

		pd = new ProgressDialog(context);
		pd.setMessage(getString(R.string.dialog_message_please_wait));
		pm = new UserPreferences(this);
		productsApi = new RequestHelper(this).getBuilder().create(
				ProductsApi.class);

		exchangeRateApi = new RequestHelper(this).getBuilder().create(
				ExchangeRateApi.class);

		tvGenerateExworksPrices = (TextView) findViewById(R.id.tvGenerateExworksPrices);
		tvGenerateFobPrices = (TextView) findViewById(R.id.tvGenerateFobPrices);
		tvGenerateMarketUpdate = (TextView) findViewById(R.id.tvGenerateMarketUpdate);

		// Each button builds its quote on the main thread at tap time from whatever data has
		// loaded so far.
		tvGenerateExworksPrices.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String quote = generateExworksPricesQuote();

				Intent i = new Intent(context, QuoteViewActivity.class);
				i.putExtra("QUOTE", quote);
				startActivity(i);
			}
		});

		tvGenerateFobPrices.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String quote = generateFobPricesQuote();

				Intent i = new Intent(context, QuoteViewActivity.class);
				i.putExtra("QUOTE", quote);
				startActivity(i);
			}
		});

		tvGenerateMarketUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String quote = generateMarketUpdateQuote();
				Intent i = new Intent(context, QuoteViewActivity.class);
				i.putExtra("QUOTE", quote);
				startActivity(i);
			}
		});

		getProducts();
	}

	/**
	 * Pairs each product's name with its description; no price data is used.
	 */
	private String generateMarketUpdateQuote() {
		JSONArray jArr = new JSONArray();

		try {
			jArr.put(getHeader("Market Update"));
			for (int j = 0; j < products.size(); j++) {
				Product item = products.get(j);

				JSONObject jObj = new JSONObject();

				jObj.put("key", item.getName());
				jObj.put("value", item.getDescription());
				jObj.put("_flag", false);

				jArr.put(jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jArr.toString();
	}

	/**
	 * The header marks itself with key "key" and carries the title as its value, plus owner and
	 * company from UserPreferences.
	 */
	private JSONObject getHeader(String s) throws JSONException {
		JSONObject jObj = new JSONObject();

		jObj.put("key", "key");
		jObj.put("value", s);
		jObj.put("_flag", false);
		jObj.put("owner", pm.getFullName());
		jObj.put("company", pm.getCompany());
		// Seconds, not milliseconds: 1234567 ms becomes 1234 through integer division.
		jObj.put("created_at", System.currentTimeMillis() / 1000);

		return jObj;
	}

	private String generateFobPricesQuote() {
		JSONArray jArr = new JSONArray();

		try {
			jArr.put(getHeader("Daily Price FOB SEA"));

			for (int j = 0; j < products.size(); j++) {
				Product item = products.get(j);

				PricesResponse pricesResponse = item.getPricesResponse();
				Stats stats = pricesResponse.getStats();
				String currentUnit = item.getUnit();
				Double high = stats.getFobHigh();
				Double low = stats.getFobLow();

				// Keeps only the part after the first slash of the product unit, so "RMB/ton"
				// yields "USD/ton"; a unit with no slash throws ArrayIndexOutOfBoundsException,
				// which the JSONException catch does not handle.
				String unit = "USD/" + currentUnit.split("/")[1];

				Double exchangeRate = exchangeRates.getRate(context, "USD");

				// FOB bounds are scaled by the rate returned for USD, then intValue truncates: low
				// 100.9 and high 120.4 at rate 1.0 give "100-120 USD/ton".
				high = high * exchangeRate;
				low = low * exchangeRate;

				JSONObject jObj = new JSONObject();

				jObj.put("key", item.getName());
				jObj.put("value", low.intValue() + "-" + high.intValue() + " "
						+ unit);
				jObj.put("_flag", false);

				jArr.put(jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On any JSON failure the generator returns null, and the click handler passes that
			// null on as the extra.
			return null;
		}

		return jArr.toString();
	}

	private String generateExworksPricesQuote() {
		JSONArray jArr = new JSONArray();

		try {
			jArr.put(getHeader("Daily Price Ex Work"));

			for (int j = 0; j < products.size(); j++) {
				Product item = products.get(j);

				PricesResponse pricesResponse = item.getPricesResponse();
				Stats stats = pricesResponse.getStats();
				String currentUnit = item.getUnit();
				// Ex-works uses the plain high and low with no conversion and an RMB unit.
				Double high = stats.getHigh();
				Double low = stats.getLow();

				String unit = "RMB/" + currentUnit.split("/")[1];

				JSONObject jObj = new JSONObject();

				jObj.put("key", item.getName());
				jObj.put("value", low.intValue() + "-" + high.intValue() + " "
						+ unit);
				jObj.put("_flag", false);

				jArr.put(jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jArr.toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the request and dismissing the dialog keeps callbacks from touching a
		// destroyed activity and avoids leaking the dialog window.
		if (subscription != null) {
			subscription.unsubscribe();
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	private void getProducts() {
		pd.show();

		// zip emits only once both requests succeed, and the combiner stores the rates on the
		// products response so onNext receives both in one object; an error from either request
		// goes to onError.
		subscription = Observable.zip(productsApi.getSubscribedProducts(),
				exchangeRateApi.getExchangeRate(),
				new Func2<ProductsResponse, ExchangeRateResponse, ProductsResponse>() {

					@Override
					public ProductsResponse call(
							ProductsResponse productsResponse,
							ExchangeRateResponse exchangeRateResponse) {
						productsResponse.setExchangeRates(exchangeRateResponse.getRates());
						return productsResponse;
					}
				}).observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.newThread())
				.subscribe(new MObserver<ProductsResponse>() {

					@Override
					public void onError(Throwable e) {
						// The dialog closes on every error path, whether or not anything else
						// happens.
						pd.dismiss();
						if (!super.onError(e, context)) {
							// When super.onError returns false and the error is a RetrofitError,
							// its body is read as ErrorResponse; any of the three passcode codes,
							// compared case-insensitively, shows a Toast and closes the screen,
							// while other errors leave it open with no data.
							if (e instanceof RetrofitError) {
								ErrorResponse error = (ErrorResponse) ((RetrofitError) e)
										.getBodyAs(ErrorResponse.class);
								if (error.getErrorCode().equalsIgnoreCase(
										"NO_PASSCODE")
										|| error.getErrorCode()
												.equalsIgnoreCase(
														"UNAUTHORIZED_PASSCODE")
										|| error.getErrorCode()
												.equalsIgnoreCase(
														"EXPIRED_PASSCODE")) {
													Toast.makeText(context,
									"Error", Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						}

					}

					@Override
					public void onNext(ProductsResponse productsResponse) {
						// Both fields are set before the dialog closes, so every button works from
						// the same loaded data.
						products = productsResponse.getProducts();
						exchangeRates = productsResponse.getExchangeRates();
						pd.dismiss();
					}
				});

	}
}
