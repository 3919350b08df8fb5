// Stand-in for the Google Mobile Ads SDK (play-services-ads, not on Maven Central): no ads are served; initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize(Context context)
	{
	}
}
