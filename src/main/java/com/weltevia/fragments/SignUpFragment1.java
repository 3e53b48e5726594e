/*
 * Runs the first sign-up page, which collects a name and an email. Both fields are filled from,
 * and written back to, public fields on the host SignUpActivity, so the values survive moving
 * between pages and going back. Next validates the form, saves the values and asks the activity to
 * show SignUpFragment2; Back also saves them before the base handling.
 */
package com.weltevia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.activities.SignUpActivity;
import com.weltevia.blueprints.BaseFragment;

public class SignUpFragment1 extends BaseFragment {
    Button btnNext;
    TextView tvHelp;
    /**
     * Host activity that holds the form state shared by the sign-up pages.
     */
    private SignUpActivity context;
    EditText etName, etEmail;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (SignUpActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up_page_1, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etName = (EditText) view.findViewById(R.id.etName);
        etEmail = (EditText) view.findViewById(R.id.etCompanyEmail);

        etName.setText(context.name);
        etEmail.setText(context.email);
        btnNext = (Button) view.findViewById(R.id.btnNext);
        tvHelp = (TextView) view.findViewById(R.id.tvHelpMe);

        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.requestHelp();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFormValid()) {
                    goToNextPage();
                }
            }
        });
    }

    private boolean isFormValid(){
        // Clears old errors, so only the first failing field shows one.
        etName.setError(null);
        etEmail.setError(null);

        // Names shorter than three characters are rejected, so "Al" fails and "Ann" passes.
        if(etName.length()<3){
            etName.setError(getString(R.string.form_error_name_empty));
            etName.requestFocus();
            return false;
        }
        if(etEmail.length()==0){
            etEmail.setError(getString(R.string.form_error_email_empty));
            etEmail.requestFocus();
            return false;
        }
        // A non-empty email must also match Patterns.EMAIL_ADDRESS and gets a separate
        // invalid-format message.
        if(!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()){
            etEmail.setError(getString(R.string.form_error_email_invalid));
            etEmail.requestFocus();
            return false;
        }
        return true;
    }

    private void goToNextPage(){
        context.name = etName.getText().toString();
        context.email = etEmail.getText().toString();
        context.changePage(new SignUpFragment2());
    }

    @Override
    public boolean onBackPressed() {
        // Saves even unvalidated text, so coming back to this page shows what was typed.
        context.name = etName.getText().toString();
        context.email = etEmail.getText().toString();

        return super.onBackPressed();
    }
}
