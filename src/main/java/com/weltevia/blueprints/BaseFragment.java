package com.weltevia.blueprints;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: a Back hook for the host activity and runtime permission helpers
 * whose results come back to the fragment.
 */
public class BaseFragment extends Fragment {

    /**
     * Called by the host on Back. True means the fragment handled it; the default leaves it to the
     * host.
     */
    public boolean onBackPressed() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(String permission) {
        // Before Android M, permissions are granted at install, so this always reports granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below M, where hasPermission already returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionsSafely(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(permissions, requestCode);
    }
}
