/*
 * Holds one interstitial for an Advertisements entry, choosing between a Google InterstitialAd and
 * a SASInterstitialView according to whether the configured paper is a LOPAN paper. In the Google
 * path the constructor starts a load at once, and the listener starts a new load after each close.
 * showAdvertiement therefore shows an ad only if one has finished loading. The showAdWhenLoaded
 * flag, read in onAdLoaded, lets a show happen when a load completes. The LOPAN path creates its
 * view only when showAdvertiement is called.
 */
package com.brasavia.android.ModuleClasses.Advertisements;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brasavia.android.ModuleClasses.Object.Advertisements;
import com.telsavio.gridview.app.MainActivity;
import com.telsavio.gridview.app.R;
import com.smartadserver.android.library.SASInterstitialView;

public class AdvertisementNativeInterstitial {
	Context mContext;
	Boolean isLopan = false;
	Advertisements mAdvertisements;
	boolean showAdWhenLoaded = false;
    
	InterstitialAd 				mInterstitialAd;
	SASInterstitialView 		mSASInterstitialView;
	
	public AdvertisementNativeInterstitial(Context paramContext, Advertisements advertisement){
		mContext = paramContext;
		mAdvertisements = advertisement;
		// Must run after mContext is set, because the check reads its resources. The result
		// decides which ad object this instance ever creates.
		isLopan = getLOPAN();
		if(!isLopan){
			mInterstitialAd = new InterstitialAd(mContext);
			mInterstitialAd.setAdUnitId(mAdvertisements.getAdUnitId());
			// Loads the first ad immediately, so one is usually ready before showAdvertiement is
			// called.
			requestNewInterstitial();
			mInterstitialAd.setAdListener(new AdListener() {
				
	            @Override
	            public void onAdClosed() {
	                super.onAdClosed();
	                Log.d("D","Ad Service Debug onAdClosed");
	                // Load the next interstitial.
	                requestNewInterstitial();
	            }
	            
	            @Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					Log.d("D","Ad Service Debug errorCode = "+errorCode);
				}
	            
	            @Override
	            public void onAdLeftApplication() {
	                super.onAdLeftApplication();
	                Log.d("D","Ad Service Debug onAdLeftApplication");
	            }
	            
	            @Override
	            public void onAdOpened() {
	                super.onAdOpened();
	                Log.d("D","Ad Service Debug onAdOpened");
	            }
	            
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					Log.d("D","Ad Service Debug onAdLoaded showAdWhenLoaded = "+showAdWhenLoaded);
					if(showAdWhenLoaded){
						Log.d("D","Ad Service Debug onAdLoaded Showing after loading");
						// Cleared before showing, so the reload that follows onAdClosed is not
						// shown automatically as well.
						showAdWhenLoaded = false;
						showAdvertiement();
					}
				}
	        });
		}
	}
	
	private void requestNewInterstitial() {
		if(isLopan){
			Log.d("D", "Ad Service Debug Request new LOPAN AD UNUSED");
		}else{
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			try {
				// Any exception from loadAd, such as one caused by an invalid ad unit id, is
				// logged and swallowed, and no ad is loaded.
				mInterstitialAd.loadAd(adRequest);
			}catch(Exception e){
				Log.d("D","Ad Service Debug could not load ad, check valid adUnit is being passed");
			}
		}
	}
	
	public void showAdvertiement(){
		if(isLopan){
			Log.d("D", "Ad Service Debug Load and Show LOPAN AD");
			try {
				// Uses the MainActivity instance rather than mContext as the context for the view.
				mSASInterstitialView = new SASInterstitialView(MainActivity.getInstance());
			} catch (Exception e) {
				Log.d("D", "Ad Service Debug and show LOPAN AD failure e = "+e);
			}
		}else{
			Log.d("D", "Ad Service Debug showAdvertiement 1");
		    // mInterstitialAd is created only for non-LOPAN papers, which is the case this branch
		    // handles.
		    Log.d("D", "Ad Service Debug showAdvertiement 2 adunit id = "+mInterstitialAd.getAdUnitId());
			// When the ad is still loading, the show request is dropped here and nothing is
			// queued.
			if (mInterstitialAd.isLoaded()){
				Log.d("D", "Ad Service Debug showAdvertiement is Loaded Show the Ad");
				mInterstitialAd.show();
			}
		}
	}
	
	/**
	 * Uses the same test as the banner: any lopanPublisherCodes entry whose text before "_l"
	 * occurs in pSetup makes the result true.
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
