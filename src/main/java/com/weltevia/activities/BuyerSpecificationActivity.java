/*
 * Opens the shared specification form for finding buyers: the searched product comes from the
 * Intent, the trade position is fixed to "sell", and the channel id defaults to 112. setUpView
 * then hides the to-address block and fills in the product name, the buyer image, the sell-price
 * label and a subtitle.
 */
package com.weltevia.activities;

import android.os.Bundle;
import android.view.View;

import com.weltevia.R;
import com.weltevia.blueprints.BaseSpecificationActivity;

public class BuyerSpecificationActivity extends BaseSpecificationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchedProduct =  getIntent().getStringExtra("SEARCHED_KEY");
        tradePosition = "sell";
        channelID =  getIntent().getIntExtra("EXTRA_KEY_CHANNEL_ID" , 112);
        setUpView();
    }

    private void setUpView(){
        wrapperToAddress.setVisibility(View.GONE);
        tvSearchedProductName.setText(searchedProduct);
        tvProductName.setText(searchedProduct);
        ivThumbnail.setImageResource(R.drawable.find_buyer);
        tvLabelPrice.setText(getString(R.string.trade_spec_form_label_sell_price));
        // Each "%" in the subtitle string is replaced with the searched product name.
        tvHeaderSubtitle.setText(getString(R.string.trade_spec_header_buyer_subtitle).replace("%",searchedProduct));

    }
}
