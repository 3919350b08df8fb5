/*
 * Maps the default display's density to a zoom percent: above 3.8 gives 300, above 3.3 gives 250,
 * above 2.9 gives 150, and anything else gives 100, including the assumed density of 1 when no
 * window manager is available.
 */
package com.mirivo.bgmaps;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class K_Screen {
    private static float GetScreenDensity(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return 1f;
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }

    public static int GetProperZoomLevel(Context context) {
        float density = GetScreenDensity(context);
        if (density > 3.8) {
            return 300;
        }
        if (density > 3.3) {
            return 250;
        }
        if (density > 2.9) {
            return 150;
        }
        return 100;
    }
}
