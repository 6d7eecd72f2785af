package com.velnelio.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermisionUtil  {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };
    protected Activity activity;
    private static Activity context;
    /**
     * Checks WRITE_EXTERNAL_STORAGE and requests it if it is not granted.
     * Returns false while the permission is not granted.
     **/

    public static boolean hasPermission() {
        // Below API 23 permissions are granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check if we have storage permission
            int storagePermission = Constant.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The request is asynchronous and this call still returns false. The activity's
            // permission result arrives with request code 1111, and the caller has to check again
            // after that.
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                Constant.getCurrentActivity().requestPermissions(
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },

                        1111
                );
            }
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }


        return true;
    }
}
