/*
 * Robolectric tests of the advertisement service. Each test either launches SplashActivity against
 * the local AdConfigServer or feeds hand-built ads straight to the bound service. It then runs or
 * advances the main looper and checks which interstitials were created, which rules became active
 * and where banners were placed. A new view object for an interstitial counts as that ad being
 * shown again. tearDown resets the static flag and the shared lists and messenger, so no test
 * inherits another's ads or binding.
 */
package com.brasavia.android.ModuleClasses.Advertisements;

import static com.brasavia.android.ModuleClasses.Advertisements.AdvertisementService.*;
import static com.sybemex.bsalerts.bsalerts.AlertsTestHelper.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brasavia.android.ModuleClasses.Object.AdvertisementActiveRule;
import com.brasavia.android.ModuleClasses.Object.Advertisements;
import com.brasavia.android.ModuleClasses.SharedFunctions;
import com.smartadserver.android.library.SASBannerView;
import com.telsavio.SharedVariables;
import com.telsavio.gridview.app.MainActivity;
import com.telsavio.gridview.app.R;
import com.telsavio.gridview.app.SplashActivity;
import com.telsavio.stubs.AdConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementServiceTest {
    /** values-mcc999 makes the demo paper a LOPAN paper, whose shown interstitial is a new SASInterstitialView. */
    static final String LOPAN = "mcc999";
    final Application app = RuntimeEnvironment.getApplication();
    AdvertisementService svc;

    @Before
    public void setUp() {
        // The service is created and started once per test, so every test begins with empty ad
        // maps and timers.
        svc = Robolectric.setupService(AdvertisementService.class);
        // Any bindService call for this component then connects to this same service's binder, so
        // the test can inspect svc directly while the app talks to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AdvertisementService.class), svc.onBind(null));
    }

    @After
    public void tearDown() {
        adsSetUp = false;
        SharedVariables.mService = null;
        SharedVariables.allAdvertisments = new ArrayList<>();
        SharedVariables.DefaultParams = new HashMap<>();
    }

    /**
     * Starts the app against the ad-config stand-in; returns the MainActivity it opens once the ads are set up.
     * As on a device, MainActivity exists before the config's reply is read, and is resumed after the service is bound.
     */
    MainActivity launch() throws Exception {
        // Stores the address of the freshly started AdConfigServer as the app's masterServer,
        // which launch relies on for the app to fetch its ad config there.
        app.getSharedPreferences("enter2", Context.MODE_PRIVATE).edit().putString("masterServer", AdConfigServer.start()).commit();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            // SplashActivity must start MainActivity from onCreate; the Intent it started is
            // reused to build MainActivity.
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).create();
            splash.start().resume().visible();
            main.start().resume().visible();
            // Waits until the service reports its ads set up, since the config reply is not
            // handled synchronously inside the lifecycle calls above.
            await(() -> adsSetUp);
            return main.get();
        } finally {
            // The server is stopped even when an assertion fails, so the next launch can start a
            // fresh one.
            AdConfigServer.stop();
        }
    }

    /** Binds as SplashActivity does, opens MainActivity and hands these ads to the service. */
    void parse(Advertisements... ads) {
        // Through the shared connection this fills SharedVariables.mService with the service's
        // Messenger, as happens on the device.
        app.bindService(new Intent(app, AdvertisementService.class), SharedVariables.mServiceConnection, Context.BIND_AUTO_CREATE);
        // setup() carries MainActivity through onResume, so it has already announced itself as the
        // active activity before the ads arrive.
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedVariables.allAdvertisments = new ArrayList<>(Arrays.asList(ads));
        // Prompts the service to set up the ads just placed in SharedVariables.allAdvertisments,
        // without going through the JSON parser.
        send(MSG_JSON_PARSED, "");
    }

    static Advertisements ad(String name, String... rules) {
        Advertisements a = new Advertisements();
        a.setName(name);
        a.setType("between_pages");
        // Rules come as name/value pairs: ad("A", "time_to_show_first", "60") adds one rule named
        // time_to_show_first with value "60".
        for (int i = 0; i < rules.length; i += 2)
            a.adRule(rules[i], rules[i + 1]);
        return a;
    }

    static void send(int what, String value) {
        SharedFunctions.sendAdvertismentMessage(what, value);
        // Idling the main looper lets whatever the message posted there run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void views(int n) {
        for (int i = 0; i < n; i++)
            send(MSG_UPDATE_ARTICLE_VIEWS, "");
    }

    static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds, running any delayed task that
        // falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    View shown(String name) {
        // Null until the ad has been shown; each later showing puts a new view here, which is how
        // tests tell a repeat from no change.
        return svc.nativeInterstitial.get(name).mSASInterstitialView;
    }

    String rules() {
        // The TreeSet sorts and drops duplicates, so the string compares equal however
        // activeAdRules happens to be ordered.
        TreeSet<String> s = new TreeSet<>();
        for (AdvertisementActiveRule r : svc.activeAdRules)
            s.add(r.getmAdName() + "." + r.getmRuleName());
        return s.toString();
    }

    @Test
    public void splashBindsServiceLoadsAdsAndOpensMain() throws Exception {
        launch();
        ArrayList<String> names = new ArrayList<>();
        for (Advertisements a : SharedVariables.allAdvertisments)
            names.add(a.getName());
        assertEquals(Arrays.asList("interstitial_pages", "banner_article", "interstitial_start"), names);
        // Interstitials are keyed by ad name while the banner is keyed by its placement,
        // article_mode_bottom.
        assertEquals("[interstitial_pages, interstitial_start]", new TreeSet<>(svc.nativeInterstitial.keySet()).toString());
        assertEquals("[article_mode_bottom]", svc.nativeBanner.keySet().toString());
        assertEquals(2, svc.adTimers.size());
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void betweenPagesAdShowsOnItsTimers() throws Exception {
        launch();
        // Traced timeline: nothing at 29 s, the first view at 30 s, the same view up to 329 s, and
        // a new one at 330 s. That is a 30 s first delay, then a 300 s repeat.
        assertNull(shown("interstitial_pages"));
        idle(29);
        assertNull(shown("interstitial_pages"));
        idle(1);
        View first = shown("interstitial_pages");
        assertNotNull(first);
        idle(299);
        assertSame(first, shown("interstitial_pages"));
        idle(1);
        assertNotSame(first, shown("interstitial_pages"));
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void bannerRendersAndHidesInTheActiveActivity() throws Exception {
        ViewGroup place = (ViewGroup) launch().findViewById(R.id.adBanner);
        // Under the LOPAN qualifier rendering places a SASBannerView in MainActivity's adBanner
        // container, and hiding removes it again.
        send(MSG_RENDER_AD, "article_mode_bottom");
        assertTrue(place.getChildAt(0) instanceof SASBannerView);
        send(MSG_HIDE_AD, "article_mode_bottom");
        assertEquals(0, place.getChildCount());
    }

    @Test
    public void bannerOfOtherPapersGivesNoView() throws Exception {
        ViewGroup place = (ViewGroup) launch().findViewById(R.id.adBanner);
        // Without the LOPAN qualifier the same render leaves the container empty.
        send(MSG_RENDER_AD, "article_mode_bottom");
        assertEquals(0, place.getChildCount());
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void articleRuleFiresAtExactCountAndResetsAndZeroDisablesARule() {
        // A should show on every second article view; B's value of 0 means no article rule is
        // registered for it at all, as the expected rules() string shows.
        parse(ad("A", "time_to_show_first", "60", "show_after_x_articles", "2"), ad("B", "time_to_show_first", "60", "show_after_x_articles", "0"));
        assertEquals("[A.show_after_x_articles, A.time_to_show_first, B.time_to_show_first]", rules());
        // Views 1 and 3 show nothing new; views 2 and 4 each create a new view, so the count
        // resets after each showing.
        views(1);
        assertNull(shown("A"));
        views(1);
        View first = shown("A");
        assertNotNull(first);
        views(1);
        assertSame(first, shown("A"));
        views(1);
        assertNotSame(first, shown("A"));
        assertNull(shown("B"));
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void zeroFirstDelayShowsAtOnceWithoutATimer() {
        // With a first delay of 0 the ad is shown during setup itself, and no timer is kept for
        // it.
        parse(ad("Z", "time_to_show_first", "0"));
        assertNotNull(shown("Z"));
        assertEquals(0, svc.adTimers.size());
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void theConfigsStartupRuleShowsItsAdOnceAtStart() throws Exception {
        launch();
        // The startup rule comes from the config that AdConfigServer serves; it shows
        // interstitial_start at launch while interstitial_pages still waits for its timer.
        assertTrue(rules().contains("interstitial_start.startup"));
        View startup = shown("interstitial_start");
        assertNotNull(startup);
        assertNull(shown("interstitial_pages"));
        // A later hello message must not show the startup ad a second time, so the view stays the
        // same object.
        send(MSG_SAY_HELLO, "");
        assertSame(startup, shown("interstitial_start"));
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void aDestroyedServiceShowsNoMoreAds() {
        parse(ad("A", "time_to_show_first", "10"));
        // The 10 s timer was scheduled before destruction; after onDestroy, letting it fall due
        // must not create a view.
        svc.onDestroy();
        idle(10);
        assertNull(shown("A"));
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void anEmptyConfigurationGivesNoAdsAndNoBanner() throws Exception {
        parse();
        // A leftover ad checks that the empty config replaces the stored list instead of leaving
        // the old one in place.
        SharedVariables.allAdvertisments = new ArrayList<>(Arrays.asList(ad("old")));
        // The reply holds noticeconfig.cfg with no entries, which must yield an empty ad list.
        new AdvertisementParser(app).jsonLoadedCallback("", new JSONObject("{\"result\":{\"noticeconfig.cfg\":{}}}"), null);
        assertTrue(SharedVariables.allAdvertisments.isEmpty());
        send(MSG_SET_ACTIVE_ACTIVITY, "MainActivity");
        send(MSG_RENDER_AD, "article_mode_bottom");
        assertEquals(0, ((ViewGroup) MainActivity.getInstance().findViewById(R.id.adBanner)).getChildCount());
    }

    @Test
    @Config(qualifiers = LOPAN)
    public void repeatedTimerObeysCancelAndRestart() {
        // A repeat value of "1" gives a 60 s interval, as the restart timing below shows: 59 s
        // brings nothing, 60 s a new view.
        parse(ad("A", "time_to_show_first", "10", "time_to_show_after_first", "1"));
        idle(10);
        View first = shown("A");
        assertNotNull(first);
        // Cancelling stops the repeat, so even 120 s later the first view is still the one shown.
        send(MSG_CANCEL_TIMERS, "");
        idle(120);
        assertSame(first, shown("A"));
        // Restarting counts a full interval from this message, not from the first showing.
        send(MSG_RESTART_TIMERS, "");
        idle(59);
        assertSame(first, shown("A"));
        idle(1);
        assertNotSame(first, shown("A"));
    }
}
