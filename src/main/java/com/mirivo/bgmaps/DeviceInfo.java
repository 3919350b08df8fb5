/*
 * Collects the app's version from the package manager and the device's maker, model, SDK level and
 * Android ID into a K3_DeviceInfo. SetInfoFromDevice calls getPackageInfo first. When that lookup
 * fails, the version code stays 0 and the version name a single space. Any exception while filling
 * fields is logged, and the partly filled object is still returned.
 */
package com.mirivo.bgmaps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.mirivo.bgmaps.K3.K3_DeviceInfo;
import com.mirivo.bgmaps.develop.K_log;

final class DeviceInfo {

    public static K3_DeviceInfo SetInfoFromDevice(Context context) {
        K3_DeviceInfo info = new K3_DeviceInfo();
        String strVer = " ";
        int iVersion = 0;
        PackageInfo pi = getPackageInfo(context);
        if (pi != null) {
            iVersion = pi.versionCode;
            strVer = pi.versionName;
        }
        try {
            info.applicationName = "BGMAPS";
            info.applicationVersionId = iVersion;
            info.applicationVersion = strVer;
            info.deviceManifacturer = Build.MANUFACTURER;
            info.deviceType = Build.MODEL;
            // SDK level 33, for example, gives "android:33".
            info.os = "android:" + Build.VERSION.SDK_INT;
            info.deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            K_log.e(ex.toString());
        }

        return info;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Returns null instead of throwing when the package is not found, which
            // SetInfoFromDevice treats as an unknown version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            K_log.e(e.toString());
            return null;
        }
    }
}
