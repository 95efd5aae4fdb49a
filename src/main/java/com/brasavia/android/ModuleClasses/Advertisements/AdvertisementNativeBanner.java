/*
 * Wraps one Advertisements entry as a banner. The constructor decides once, from resources,
 * whether the configured paper is a LOPAN paper, and createView builds a SASBannerView only in
 * that case. In the other case no view is made, and showAdvertiement only logs.
 */
package com.brasavia.android.ModuleClasses.Advertisements;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.brasavia.android.ModuleClasses.Object.Advertisements;
import com.telsavio.gridview.app.R;
import com.smartadserver.android.library.SASBannerView;

public class AdvertisementNativeBanner {

	Context mContext;
	Boolean isLopan = false;
	Advertisements mAdvertisements;
	boolean showAdWhenLoaded = false;
    
	PublisherAdView 			mBannerAd;
	SASBannerView 				mSASBannerView;
	
	public AdvertisementNativeBanner(Context paramContext, Advertisements advertisement){
		mContext = paramContext;
		mAdvertisements = advertisement;
		isLopan = getLOPAN();
		if(isLopan){			
		}
	}
	
	public Advertisements getmAdvertisements() {
		return mAdvertisements;
	}

	public View createView(Context paramContext){
		if(isLopan){
			Log.d("D", "Ad Service Debug AdvertisementNativeBanner createView LOPAN AD");
			this.mSASBannerView = new SASBannerView(paramContext);
			// Converts 50 dp to pixels for the current screen, so at a density of 2.0 the banner
			// is 100 px tall, with its width wrapping its content.
			int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, paramContext.getResources().getDisplayMetrics());
			ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dpHeight);
			this.mSASBannerView.setLayoutParams(lParams);
			return mSASBannerView;
		}else{
		}
		// Non-LOPAN callers get null here and must check for it before adding the view to a
		// layout.
		return null;	
	}
	
	public void showAdvertiement(){
		if(isLopan){
			Log.d("D", "Ad Service Debug AdvertisementNativeBanner showAdvertiement LOPAN AD");
		}else{
		}
	}
	
	/**
	 * True when pSetup contains the text before the first "_l" of any lopanPublisherCodes entry.
	 * For example, "abc_lopan" is cut to "abc", which matches a pSetup of "abc_news". The loop
	 * does not stop early, and one match is enough.
	 */
	private Boolean getLOPAN(){
		Boolean toReturn = false;
	
		String pSetup = mContext.getResources().getString(R.string.pSetup);
		String[] configuredPapers = mContext.getResources().getStringArray(R.array.lopanPublisherCodes);
		
		for(int i = 0; i < configuredPapers.length; i++){
			if(pSetup.contains(configuredPapers[i].split("_l")[0])){
				toReturn = true;
				}
		}
		return toReturn;
	}
}
