// Stand-in for the Google Mobile Ads SDK's banner view (play-services-ads, not on Maven Central): no ad is fetched; a loaded banner is a plain grey placeholder that says "Реклама" (ad); pausing, resuming and destroying do nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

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
		if (getChildCount()==0)
		{
			TextView placeholder=new TextView(getContext());
			placeholder.setText("Реклама");
			placeholder.setGravity(Gravity.CENTER);
			placeholder.setTextColor(Color.DKGRAY);
			placeholder.setBackgroundColor(Color.LTGRAY);
			addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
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
