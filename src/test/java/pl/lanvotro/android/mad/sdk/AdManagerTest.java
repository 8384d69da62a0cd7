/*
 * Robolectric tests that start MainActivity against a StubAdServer whose URL is passed through the
 * mad.server.url system property, which AdUtils.getServerUrl reads. Each test picks a reply, then
 * waits for the Volley traffic by idling the main looper. It then checks the request's query
 * parameters, the activity started for a served ad, or the fallback interstitial and banner when
 * no ad comes. start stops the previous server, so each loop pass gets its own reply, and tearDown
 * puts the property back.
 */
package pl.lanvotro.android.mad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import pl.lanvotro.android.mad.sdk.banner.InAppWebView;
import pl.lanvotro.android.mad.stub.StubAdServer;
import pl.zenteno.android.speedometer3.MainActivity;
import pl.zenteno.android.speedometer3.R;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest
{
    private static final String LINK = "https://example.org/offer?a=1";
    /**
     * String.format fills %s with the click type; result type 3 is inside the ad range 3 to 6.
     */
    private static final String AD = "<ad><resultType>3</resultType><id>7</id><animationType>2</animationType>"
            + "<clickType>%s</clickType><openLinkType>1</openLinkType><link>" + LINK.replace("&", "&amp;") + "</link></ad>";
    private static final String NO_AD = "<ad><resultType>2</resultType></ad>";
    private Application app;
    private StubAdServer server;
    /**
     * Read when the test instance is created, before any test changes the property, so tearDown
     * can put it back.
     */
    private final String defaultServerUrl = System.getProperty("mad.server.url");

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the app can read the last known fix that the first test
        // sets.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown()
    {
        if (server != null)
            server.stop();
        System.setProperty("mad.server.url", defaultServerUrl);
    }

    /** Starts MainActivity against a stand-in server serving adXml; null: a server that is gone. */
    private MainActivity start(String adXml) throws Exception
    {
        if (server != null)
            server.stop();
        // For a null reply the server is still built to get a URL, then stopped below, so requests
        // go to a server that is gone.
        server = new StubAdServer(adXml == null ? "" : adXml, 0);
        System.setProperty("mad.server.url", server.getUrl());
        if (adXml == null)
        {
            server.stop();
            server = null;
        }
        // setup() drives the activity through create, start and resume before the test looks at
        // any requests.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 500 times, about 5 seconds of sleeps. Each round runs queued main-thread
        // work so Volley's callbacks are delivered, and the condition's final value is returned
        // for the caller to assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private Uri fullScreenRequest()
    {
        // A query string alone does not parse into parameters, so it is joined to a base URL; the
        // first query containing requestType=1 wins.
        for (String query : server.getQueries())
            if (query.contains("requestType=1"))
                return Uri.parse("http://server/?" + query);
        return null;
    }

    @Test
    public void requestCarriesDeviceBatteryAndLocation() throws Exception
    {
        // Gives the app a device id to hash: SHA-256 is 32 bytes, written as 2 hex characters
        // each, which is the 64 asserted below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // A sticky broadcast stays readable after it is sent, so the app can read these battery
        // values whenever it asks.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.25);
        fix.setLongitude(21.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        start(NO_AD);
        assertTrue(await(() -> fullScreenRequest() != null));
        Uri request = fullScreenRequest();
        assertEquals(64, request.getQueryParameter("deviceId").length());
        assertEquals(app.getString(R.string.mad_sign), request.getQueryParameter("userId"));
        assertEquals(app.getPackageName(), request.getQueryParameter("appPackage"));
        assertTrue(request.getQueryParameter("advertisingId").length() > 0);
        assertEquals("100", request.getQueryParameter("batteryScale"));
        assertEquals("42", request.getQueryParameter("batteryLevel"));
        // BATTERY_PLUGGED_USB is sent as 2 and must come through unchanged.
        assertEquals("2", request.getQueryParameter("batteryPlugged"));
        // 52.25 and 21.5 are exact in binary, so their printed forms are stable for string
        // comparison.
        assertEquals("52.25", request.getQueryParameter("latitude"));
        assertEquals("21.5", request.getQueryParameter("longitude"));
    }

    @Test
    public void adOpensInAppWebViewOrBrowserWithItsTransition() throws Exception
    {
        for (String clickType : new String[] {"INAPP", "BROWSER"})
        {
            ShadowActivity activity = shadowOf(start(String.format(AD, clickType)));
            // Each click type gets a new server and activity, so this wait sees only that
            // activity's own started intent.
            assertTrue(await(() -> activity.peekNextStartedActivity() != null));
            Intent intent = activity.getNextStartedActivity();
            // INAPP must open InAppWebView with the link as an extra, while BROWSER hands the link
            // to a VIEW intent.
            if (clickType.equals("INAPP"))
            {
                assertEquals(InAppWebView.class.getName(), intent.getComponent().getClassName());
                assertEquals(LINK, intent.getStringExtra("REDIRECT_URI"));
            }
            else
            {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(LINK, intent.getDataString());
            }
            // Animation type 2 enters as type 3 and exits as type 2.
            assertEquals(R.anim.mad_slide_in_bottom, activity.getPendingTransitionEnterAnimationResourceId());
            assertEquals(R.anim.mad_slide_out_right, activity.getPendingTransitionExitAnimationResourceId());
        }
    }

    @Test
    public void noAdBadReplyOrNoServerShowGoogleInterstitial() throws Exception
    {
        // Three failure cases: a reply without an ad, XML cut off so it cannot parse, and no
        // server at all.
        for (String reply : new String[] {NO_AD, "<ad><resultType>3", null})
        {
            // The previous dialog is saved so the wait needs a newer one; otherwise the dialog
            // from an earlier pass would satisfy it.
            Dialog before = ShadowDialog.getLatestDialog();
            ShadowActivity activity = shadowOf(start(reply));
            assertTrue(String.valueOf(reply), await(() -> ShadowDialog.getLatestDialog() != before));
            ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            assertEquals("Interstitial ad", ((TextView) content.getChildAt(0)).getText().toString());
            // No ad link was served, so no activity may be started.
            assertNull(activity.getNextStartedActivity());
        }
    }

    @Test
    public void bannerShowsServedAdElseGoogleBanner() throws Exception
    {
        MainActivity activity = start(String.format(AD, "INAPP"));
        // Child 0 of the banner container is the WebView that AdView adds in its constructor.
        WebView banner = (WebView) ((ViewGroup) activity.findViewById(R.id.adViewMad)).getChildAt(0);
        assertTrue(await(() -> shadowOf(banner).getLastLoadedUrl() != null));
        assertEquals(LINK, shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewMad).getVisibility());

        // A new activity against a no-ad reply, to check the fallback banner.
        activity = start(NO_AD);
        View google = activity.findViewById(R.id.adView);
        // Waits for the fallback banner to become visible, which happens only after the banner
        // request fails.
        assertTrue(await(() -> google.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.adViewMad).getVisibility());
    }
}
