package com.weltevia.activities;

import android.os.Bundle;

import com.weltevia.R;
import com.weltevia.blueprints.BaseSpecificationActivity;

/**
 * Specification form for finding suppliers. The trade position is "buy" and the to-address block
 * shows the supplier's company ("TO_COMPANY").
 */
public class SellerSpecificationActivity extends BaseSpecificationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, whose loadData preselects the trade term matching this field.
        selectedTradeTerm = getIntent().getStringExtra("TRADE_TERM");
        super.onCreate(savedInstanceState);
        searchedProduct = getIntent().getStringExtra("SEARCHED_KEY");
        toCompany = getIntent().getStringExtra("TO_COMPANY");
        tradePosition = "buy";
        // 112 equals BuildConfig.DEFAULT_CHANNEL_ID.
        channelID = getIntent().getIntExtra("EXTRA_KEY_CHANNEL_ID", 112);
        setUpView();
    }

    private void setUpView() {
        tvToCompanyName.setText(toCompany);
        tvSearchedProductName.setText(searchedProduct);
        tvProductName.setText(searchedProduct);
        ivThumbnail.setImageResource(R.drawable.find_supplier);
        tvLabelPrice.setText(getString(R.string.trade_spec_form_label_buy_price));
        // Every "%" in the resource string is replaced with the searched product name.
        tvHeaderSubtitle.setText(getString(R.string.trade_spec_header_seller_subtitle).replace("%", searchedProduct));
    }
}
