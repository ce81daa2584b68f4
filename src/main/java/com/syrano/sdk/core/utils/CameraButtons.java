package com.syrano.sdk.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.syrano.sdk.R;

public class CameraButtons {

    // true while the About page is shown
    public static boolean about_on;

    /**
     * Returns an empty string, never throws, when the package manager cannot find this app's own
     * package.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSdkVersion(Context context) {
        return context.getString(R.string.sdk_version);
    }

    // The camera view is not part of this code: the device camera stands in for it.
    public static Intent getCameraIntent(Context context) {
        // No EXTRA_OUTPUT is set, so the chosen camera app decides where the picture goes.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }
}
