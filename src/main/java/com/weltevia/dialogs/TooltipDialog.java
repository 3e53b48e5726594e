/*
 * Shows a title-less tooltip, with its text and background resources given at construction.
 * prefName names which tooltip this is. getResult records that tooltip as seen in UserPreferences
 * or TooltipPreferences and then returns result, which starts as DISMISSED. A preference is
 * written each time getResult is called, not when the dialog closes.
 */
package com.weltevia.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.preferences.TooltipPreferences;
import com.weltevia.preferences.UserPreferences;

public class TooltipDialog extends Dialog {

    public static final int DISMISSED = -1;
    public static final int OK = 1;


    private final Context context;
    private int result = DISMISSED;
    private TextView tvTooltip;
    private int textResId;
    private int bgResId;
    private final String prefName;


    /**
     * textResId and bgResId are resource IDs applied in onCreate. prefName is compared
     * case-insensitively in getResult and must not be null.
     */
    public TooltipDialog(Context context, int textResId, int bgResId, String prefName) {
        super(context);
        this.context = context;
        this.textResId = textResId;
        this.bgResId = bgResId;
        this.prefName = prefName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tooltip);

        tvTooltip = findViewById(R.id.tvTooltip);
        // The layout must contain tvTooltip, or these calls fail on a null view.
        tvTooltip.setText(textResId);
        tvTooltip.setBackgroundResource(bgResId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public int getResult() {
        // Names are matched without regard to case. A name matching none of the checks changes no
        // preference.
        if (prefName.equalsIgnoreCase("tooltip1")) {
            new UserPreferences(context).setTooltip1(false);
            // Closing the first tooltip switches the second one on, so they show in sequence.
            new UserPreferences(context).setTooltip2(true);
        }
        if (prefName.equalsIgnoreCase("tooltip2")) {
            new UserPreferences(context).setTooltip2(false);
        }
        if (prefName.equalsIgnoreCase("tooltip3")) {
            new UserPreferences(context).setTooltip3(false);
        }
        if (prefName.equalsIgnoreCase("tooltip4")) {
            new UserPreferences(context).setTooltip4(false);
        }
        if (prefName.equalsIgnoreCase("tooltip5")) {
            new UserPreferences(context).setTooltip5(false);
        }

        if(prefName.equalsIgnoreCase("product_settings_tooltip")) {
            new TooltipPreferences(context).markProductSettingsPopupAsSeen();
        }

        if(prefName.equalsIgnoreCase("product_details_tooltip")) {
            new TooltipPreferences(context).markProductDetailsPopupAsSeen();
        }

        return result;
    }

    public interface DismissCallback {
        void onDismissed();
    }
}
