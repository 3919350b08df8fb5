// Stand-in for the Google Mobile Ads SDK's ad request (play-services-ads, not on Maven Central): an empty request built by its Builder.
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest
{
	public static class Builder
	{
		public AdManagerAdRequest build()
		{
			return new AdManagerAdRequest();
		}
	}
}
