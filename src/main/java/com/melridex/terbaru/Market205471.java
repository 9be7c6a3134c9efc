package com.melridex.terbaru;

import android.content.Context;
import android.widget.Toast;

/**
 * <p>The Market205471 class provides an intent to market the Android application.</p>
 *
 */
public class Market205471 {

	/**
	 * The intent uses:
	 * - Amazon AppStore for Amazon Devices.
	 * - A store link resolved by MarketHelper for other stores.
	 * - Google Play Store for other devices.
	 */
    public void runIntent(Context context) {
		
		String subId = context.getApplicationContext().getResources().getString(R.string.Market205471_sublink);
		
		if (MarketHelper.isAmazon())
		{
			String appId = MarketHelper.getAmazonAppId(subId);		// get appID
			// An empty id means no Amazon mapping, so the user gets a toast instead.
			if( appId.length()>0 ) {
				MarketHelper.openMarket(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link,Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketHelper.isCustomStore(subId)) {
			String storeLink = MarketHelper.getCustomStoreLink(context, subId);
			// A null or empty link opens nothing, and no toast is shown.
			if( storeLink!=null && !storeLink.equals("") ) {
				MarketHelper.openMarket(context, storeLink, storeLink);
			}
		}
		else {
			String webBase = "http://play.google.com/store/";
			String marketBase = "market://";
			// normally, subId is appended to base for market settings. But some have '?' query, and apps uses dev?. 
			//	The following checks for these exceptional cases.
			if (subId.startsWith("details?") || subId.startsWith("developer?")) {
				webBase +="apps/";
			}
			// This replaces the base entirely, so "dev?" links use https.
			if (subId.startsWith("dev?")) {
				webBase = "https://play.google.com/store/apps/";
			}
			
			MarketHelper.openMarket(context, marketBase + subId, webBase + subId);
		}
		
		return;
	}
	
}
