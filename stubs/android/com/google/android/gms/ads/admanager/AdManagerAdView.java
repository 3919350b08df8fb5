// Stand-in for the Google Mobile Ads SDK's banner view (play-services-ads, not on Maven Central): an empty view; loading, pausing, resuming and destroying show nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdManagerAdView extends FrameLayout
{
	public AdManagerAdView(Context context)
	{
		super(context);
	}
	public AdManagerAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public void loadAd(AdManagerAdRequest request)
	{
	}
	public void pause()
	{
	}
	public void resume()
	{
	}
	public void destroy()
	{
	}
}
