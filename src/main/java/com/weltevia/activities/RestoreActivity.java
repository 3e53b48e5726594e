package com.weltevia.activities;

import android.content.Intent;
import android.os.Bundle;

import com.weltevia.blueprints.BaseActivity;
import com.weltevia.fragments.RestoreFragment;

/**
 * First screen after logging in on a new phone: RestoreFragment offers to download past messages.
 * When the fragment leaves the back stack, by finishing the restore or by Back, the home screen
 * opens.
 */
public class RestoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        });
        // On the back stack, because RestoreFragment closes itself with popBackStackImmediate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new RestoreFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }
}
