/*
 * Bound service that receives Messenger messages from other components, builds ad objects and
 * display rules from the shared advertisement list, and decides when interstitial ads are shown
 * and banner ads are rendered or hidden. A MSG_JSON_PARSED message triggers setUpAdsAndRules,
 * which fills the rule list and ad maps, starts countdown timers and then sends MSG_ADS_SET_UP
 * through SharedFunctions. Every message the handler receives ends with checkIfShowAd, which tests
 * the active rules against counters such as articleViewedBetweenAds and startUpShown. Other
 * messages update that state, cancel or restart timers, and render or hide banners in the activity
 * last reported by MSG_SET_ACTIVE_ACTIVITY.
 */
package com.brasavia.android.ModuleClasses.Advertisements;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.util.Log;

import com.brasavia.android.ModuleClasses.Object.AdvertisementActiveRule;
import com.brasavia.android.ModuleClasses.Object.Advertisements;
import com.brasavia.android.ModuleClasses.SharedFunctions;
import com.telsavio.SharedVariables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AdvertisementService extends Service {
    /**
     * onBind hands out this Messenger's binder, so each message a client sends is handled by
     * IncomingMessageHandler on the thread that constructed the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingMessageHandler());
    // Startup
    public boolean ad_Startup = false;

    public static final int MSG_SAY_HELLO = 1;
    public static final int MSG_ADS_SET_UP = 12;
    /**
     * Static, so other classes can read it without holding the service; it becomes true only when
     * a MSG_ADS_SET_UP message is handled.
     */
    public static boolean adsSetUp = false;

    //Between Pages
    String currentSection;
    public static final int MSG_UPDATE_CURRENT_SECTION = 7;
    public static final int MSG_UPDATE_CURRENT_PAGE = 8;
    public static final int MSG_UPDATE_ARTICLE_VIEWS = 9;

    // Article Mode
    Map<String, AdvertisementNativeInterstitial> nativeInterstitial = new HashMap<>();
    /**
     * Interstitials are keyed by ad name, while banners are keyed by ad type, and MSG_RENDER_AD
     * and MSG_HIDE_AD look banners up by the string they carry.
     */
    Map<String, AdvertisementNativeBanner> nativeBanner = new HashMap<>();

    /**
     * One entry per pair of ad and rule whose value is not "0", read on every pass of
     * checkIfShowAd.
     */
    ArrayList<AdvertisementActiveRule> activeAdRules = new ArrayList<>();
    /**
     * Holds started timers so they can be cancelled and restarted together; a timer with no repeat
     * interval removes itself when it finishes.
     */
    ArrayList<AdvertisementCountdownTimer> adTimers = new ArrayList<>();

    // Rule checks
    int articleViewedBetweenAds = 0;

    /**
     * Guards the startup rule so it shows its ad at most once per service instance.
     */
    boolean startUpShown = false;

    public static final int MSG_JSON_PARSED = 2;
    public static final int MSG_CANCEL_TIMERS = 3;
    public static final int MSG_RESTART_TIMERS = 4;
    public static final int MSG_SET_NEW_TIMER = 10;


    /**
     * Set by MSG_SET_ACTIVE_ACTIVITY and passed along whenever a banner is rendered or hidden.
     */
    String activeActivity  = "";

    // SWITCH ACTIVITY
    public static final int MSG_SET_ACTIVE_ACTIVITY = 15;
    public static final int MSG_RENDER_AD = 13;
    public static final int MSG_HIDE_AD = 14;

    private void checkIfShowAd(){
        Log.d("D","Ad Service Debug checkIfShowAd");
        // Runs after every handled message; with no rules it only logs.
        if(activeAdRules.size() == 0){
            Log.d("D","Ad Service Debug No Active Rules");
        }else {
            AdvertisementActiveRule ruleToCheck;
            for (int i = 0; i < activeAdRules.size(); i++) {
                ruleToCheck = activeAdRules.get(i);
                switch (ruleToCheck.getmRuleName()) {
                    case "startup":
                        Log.d("D","Ad Service Debug checkIfShowAd Startup Check");
                        if(startUpShown == false){
                            startUpShown = true;
                            showAdWithName(ruleToCheck.getmAdName());
                        }
                        break;
                    case "show_after_x_articles":
                        Log.d("D","Ad Service Debug checkIfShowAd show_after_x_articles ruleToCheck.getmRuleValue() = " + ruleToCheck.getmRuleValue() + " articleViewedBetweenAds = " + articleViewedBetweenAds);
                        // The count rises by one per MSG_UPDATE_ARTICLE_VIEWS and is tested after
                        // each message, so a rule value of "3" fires on the third view and resets
                        // the count to 0. A non-numeric value makes parseInt throw, and nothing
                        // here catches it.
                        if(Integer.parseInt(ruleToCheck.getmRuleValue()) == articleViewedBetweenAds){
                            Log.d("D","Ad Service Debug checkIfShowAd show_after_x_articles");
                            showAdWithName(ruleToCheck.getmAdName());
                            articleViewedBetweenAds = 0;
                        }
                        break;
                    case "show_button_after_x_seconds":
                        Log.d("D","Ad Service Debug show_button_after_x_seconds");
                        break;
                    default:
                        Log.d("D","Ad Service Debug unhandled rule " + ruleToCheck.getmRuleName());
                }
            }
        }
    }

    /**
     * Ends by sending MSG_ADS_SET_UP.
     */
    private void setUpAdsAndRules(){
        Advertisements currentAd;

        // Assumes SharedVariables.allAdvertisments is already filled when MSG_JSON_PARSED arrives;
        // startup ads and unknown types are only logged.
        for(int i = 0 ; i < SharedVariables.allAdvertisments.size(); i ++){
            currentAd = SharedVariables.allAdvertisments.get(i);
            Log.d("D","Ad Service Debug setUpAdsAndRules currentAd Name = " + currentAd.getName() + " type = " + currentAd.getType());
            switch (currentAd.getType()){
                case "startup":
                    Log.d("D","Ad Service Debug Handle Type Startup - NOT IMPLEMENTED");
                    break;
                case "between_pages":
                    Log.d("D","Ad Service Debug setUpAdsAndRules currentAd type is between_pages");
                    // Register every rule whose value is not "0"
                    for(int j = 0 ; j < currentAd.getAdRules().keySet().size() ; j++){
                        // The interstitial is rebuilt for each qualifying rule and replaces the
                        // earlier one under the same name. A rule named time_to_show_first also
                        // lands in activeAdRules, where checkIfShowAd logs it as unhandled.
                        if(!currentAd.getAdRules().get(currentAd.getAdRules().keySet().toArray()[j]).equals("0")){
                            Log.d("D","Ad Service Debug currentAd  " + currentAd.getName() + " Rule = " + currentAd.getAdRules().keySet().toArray()[j] + " Rule Value = " + currentAd.getAdRules().get(currentAd.getAdRules().keySet().toArray()[j]));
                            activeAdRules.add(new AdvertisementActiveRule(currentAd.getName(),currentAd.getAdRules().keySet().toArray()[j].toString(),currentAd.getAdRules().get(currentAd.getAdRules().keySet().toArray()[j]).toString()));
                            nativeInterstitial.put(currentAd.getName(), new AdvertisementNativeInterstitial(this, currentAd));
                        }
                    }

                    // Calling toString on a missing time_to_show_first entry throws
                    // NullPointerException, so between_pages ads are expected to carry that key.
                    if(StringUtils.isNotBlank(currentAd.getAdRules().get("time_to_show_first").toString()) && StringUtils.isNotEmpty(currentAd.getAdRules().get("time_to_show_first").toString())){
                        Log.d("D","Ad Service Debug setUpAdsAndRules time_to_show first = " + currentAd.getAdRules().get("time_to_show_first").toString());
                        nativeInterstitial.put(currentAd.getName(), new AdvertisementNativeInterstitial(this, currentAd));
                        Log.d("D","Ad Service Debug setUpAdsAndRules call setUpAdTimer");
                        setUpAdTimer(currentAd);
                    }

                    break;
                case "article_mode_bottom":
                    Log.d("D","Ad Service Debug setUpAdsAndRules currentAd type is article_mode_bottom");
                    // Keyed by type, so a second article_mode_bottom ad replaces the first.
                    nativeBanner.put(currentAd.getType(), new AdvertisementNativeBanner(this, currentAd));
                    Log.d("D","Ad Service Debug setUpAdsAndRules currentAd type is article_mode_bottom currentAd.getName() = " + currentAd.getName());
                    break;
                default:
                    Log.d("D","Ad Service Debug Handle Type UNKNOWN = " + currentAd.getType() + " - NOT IMPLEMENTED");
            }
        }
        // Notify that the ads are set up
        SharedFunctions.sendAdvertismentMessage(MSG_ADS_SET_UP,"");
    }

    private void setUpAdTimer(final Advertisements currentAd){
        Log.d("D","Ad Service Debug setUpAdTimer");
        // Convert time into milli seconds
        int timeToShow = Integer.parseInt(currentAd.getAdRules().get("time_to_show_first").toString()) * 1000;
        Log.d("D","Ad Service Debug setUpAdTimer timeToShow = " + timeToShow);
        // For example, a time_to_show_first of "5" gives 5000 ms and a timer, while "0" shows the
        // ad at once and adds no timer.
        if(timeToShow == 0){
            Log.d("D","Ad Service Debug setUpAdTimer timeToShow = 0, SHOW THE ADVERTISEMENT");
            // No delay, so show immediately
            nativeInterstitial.get(currentAd.getName()).showAdvertiement();
        }else {
            // Ticks every 500 ms only to log; the ad is shown in onFinish.
            AdvertisementCountdownTimer newCountdownTimer = new AdvertisementCountdownTimer(timeToShow, 500) {
                public void onTick(long millisUntilFinished) {
                    Log.d("D", "Ad Service Debug setUpAdTimer tick millisUntilFinished = " + millisUntilFinished);
                }

                public void onFinish() {
                    Log.d("D", "Ad Service Debug setUpAdTimer onFinish");
                    nativeInterstitial.get(currentAd.getName()).showAdvertiement();
                    if (currentAd.getAdRules().get("time_to_show_after_first") != null && StringUtils.isNotEmpty(currentAd.getAdRules().get("time_to_show_after_first").toString()) && StringUtils.isNotBlank(currentAd.getAdRules().get("time_to_show_after_first").toString())) {
                        Log.d("D", "Ad Service Debug setUpAdTimer Set New Ad Time");
                        // The repeat value is in minutes, so "2" gives 120000 ms; the same timer
                        // object is restarted and stays in adTimers.
                        int timeToShowAfterFirst = Integer.parseInt(currentAd.getAdRules().get("time_to_show_after_first").toString()) * 60000;
                        setMillisInFuture(timeToShowAfterFirst);
                        start();
                    } else {
                        // Here this is the timer itself; removing it keeps restartTimers from
                        // starting it again.
                        adTimers.remove(this);
                        Log.d("D","Ad Service Debug remove ad from adTimers , size = " + adTimers.size());
                        cancel();
                    }
                }
            };
            // What start() returns is what gets stored, so cancelTimers and restartTimers act on
            // that value.
            adTimers.add(newCountdownTimer.start());
        }
    }

    private void cancelTimers(){
        Log.d("D", "Ad Service Debug cancel Timers");
        // Timers are stopped but kept in the list, which lets MSG_RESTART_TIMERS start them again.
        for(int i =0; i < adTimers.size(); i++){
            adTimers.get(i).cancel();
        }
    }

    private void restartTimers(){
        Log.d("D", "Ad Service Debug restart Timers");
        for(int i =0; i < adTimers.size(); i++){
            // Calls start on every stored timer, including timers that were never cancelled.
            adTimers.get(i).start();
        }
    }

    public void showAdWithName(String adName){
        try {
            Log.d("D", "Ad Service Debug showAd WithName = " + adName);
            // An unknown name makes get return null, and the resulting exception is caught and
            // logged, so a rule naming an ad with no interstitial only logs.
            nativeInterstitial.get(adName).showAdvertiement();
        }catch(Exception e){
            Log.d("D","Ad Service Debug failure to show Ad " + e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Running countdowns would otherwise keep showing ads for the destroyed service.
        cancelTimers();
    }

    /**
     * Each case falls through to checkIfShowAd after the switch, so rules are re-evaluated after
     * any message, unknown ones included.
     */
    class IncomingMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // specify what happens when particular message is received:
            switch (msg.what){
                case MSG_SAY_HELLO:
                    break;
                case MSG_UPDATE_CURRENT_SECTION:
                    break;
                case MSG_UPDATE_ARTICLE_VIEWS:
                    // Counts article views since the last show_after_x_articles ad.
                    articleViewedBetweenAds++;
                    break;
                case MSG_JSON_PARSED:
                    Log.d("D","Ad Service Debug JSON IS PARSED, CHECK THE RULES " + SharedVariables.allAdvertisments.size());
                    // Builds rules, ads and timers each time this message arrives, adding to any
                    // that already exist.
                    setUpAdsAndRules();
                    break;
                case MSG_CANCEL_TIMERS:
                    cancelTimers();
                    break;
                case MSG_RESTART_TIMERS:
                    restartTimers();
                    break;
                case MSG_ADS_SET_UP:
                    adsSetUp = true;
                    break;
                case MSG_SET_ACTIVE_ACTIVITY:
                    activeActivity = msg.getData().getString("UpdatedValue");
                    break;
                case MSG_RENDER_AD:
                    Log.d("D","Ad Service Debug MSG_RENDER_AD 1");
                    String adName = msg.getData().getString("UpdatedValue");
                    // An empty name skips rendering; a name with no matching banner passes null on
                    // to SharedFunctions.
                    if(!adName.equals("")){
                        Log.d("D","Ad Service Debug MSG_RENDER_AD 2");
                        Log.d("D","Ad Service Debug MSG_RENDER_AD 2.1 adName = "  + adName );
                        SharedFunctions.renderNativeBannerFromService(nativeBanner.get(adName),activeActivity);
                    }
                    break;
                case MSG_HIDE_AD:
                    Log.d("D", "Ad Service Debug MSG_HIDE_AD 1");
                    String adToHide = msg.getData().getString("UpdatedValue");
                    if(!adToHide.equals("")){
                        Log.d("D","Ad Service Debug MSG_HIDE_AD 2");
                        Log.d("D","Ad Service Debug MSG_HIDE_AD 2.1 adToHide = "  + adToHide );
                        SharedFunctions.hideNativeBannerFromService(nativeBanner.get(adToHide),activeActivity);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
            // Runs last so the rules see the state this message just changed.
            checkIfShowAd();
        }
    }
}
