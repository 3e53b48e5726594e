/*
 * Shows a title-less attach menu whose four options each store their RESULT_ code in the public
 * ResultCode and then dismiss the dialog. ResultCode starts as RESULT_DISMISSED, and a back press
 * sets it to that value again. Only the choice made just before the dialog closes can be read from
 * it.
 */
package com.weltevia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.weltevia.R;

public class AttachDialogBox extends Dialog {

    public static final int RESULT_DISMISSED = -1;
    public static final int RESULT_CAMERA = 2;
    public static final int RESULT_GALLERY = 3;
    public static final int RESULT_TABLE = 4;
    public static final int RESULT_PDF = 5;
    public int ResultCode;
    public Activity c;
    public AttachDialogBox(Activity a) {
        super(a);
        // RESULT_DISMISSED is the default, so closing without a choice never reports an option.
        ResultCode = RESULT_DISMISSED;
        c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The view IDs below must exist in the attachfile layout, or findViewById returns null and
        // setting the listener fails.
        setContentView(R.layout.attachfile);
        findViewById(R.id.tvTakeAPhoto).setOnClickListener(v -> {
            ResultCode = RESULT_CAMERA;
            dismiss();
        });

        findViewById(R.id.tvChooseExistingPhoto).setOnClickListener(v -> {
            ResultCode = RESULT_GALLERY;
            dismiss();
        });

        findViewById(R.id.tvSendTable).setOnClickListener(v -> {
            ResultCode = RESULT_TABLE;
            dismiss();
        });

        findViewById(R.id.tvPickPdf).setOnClickListener(v -> {
            ResultCode = RESULT_PDF;
            dismiss();
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, which cancels the dialog, so back always reports
        // RESULT_DISMISSED.
        ResultCode = RESULT_DISMISSED;
    }
}
