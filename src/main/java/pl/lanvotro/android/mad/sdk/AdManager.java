/*
 * Fetches one ad from a server and opens it. Construction stores the context, starts a background
 * lookup of the advertising id, takes a one-time battery reading through a broadcast receiver and,
 * with location on, connects a location client. The id thread and the location callbacks both end
 * in requestAd, which sends a Volley GET only once the id is ready and location has settled. The
 * response is parsed into currentAd and passed to the listener through the handler. showAd then
 * opens the held ad in a web view or browser, records the manager in adsById and reports adShown,
 * which clears currentAd.
 */
package pl.lanvotro.android.mad.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import pl.lanvotro.android.mad.sdk.banner.InAppWebView;
import pl.lanvotro.android.mad.sdk.video.RichMediaAd;

import unnamed.AdLog;
import unnamed.AdRequest;
import unnamed.AdUtils;
import unnamed.AdXmlHandler;
import unnamed.BatteryState;
import unnamed.VolleyQueue;

/**
 * The class is its own location-client callback, so the client built in initialize reports back to
 * this same instance.
 */
public class AdManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Keyed by ad id; filled in showAd after a full-screen launch. Weak, so a manager and the
     * activity its listener belongs to are not kept once their screen is gone.
     */
    private static HashMap<Long, WeakReference<AdManager>> adsById = new HashMap<>();
    /**
     * Static, so every instance shares it and the latest constructor call replaces it. showAd
     * casts it to Activity, so it must be an Activity for an ad to open.
     */
    private static Context appContext;
    private String appPackage;
    private String advertisingId;
    private BroadcastReceiver batteryReceiver;
    private String deviceId;
    private RichMediaAd currentAd;
    private Handler mainHandler;
    private AdListener listener;
    /**
     * Set by the id thread on success and also on failure. requestAd sends nothing before then.
     */
    private boolean idReady = false;
    /**
     * Built once by buildAdRequest and reused. Later calls only refresh battery, time, connection
     * type and location on the same object.
     */
    private AdRequest request = null;
    private BatteryState batteryState;
    /**
     * Cleared in initialize on API level 16 and below, which turns requestAd into a no-op.
     */
    private boolean apiSupported = true;
    private String serverUrl = AdUtils.getServerUrl();
    private GoogleApiClient locationClient = null;
    private Location lastLocation = null;
    private String userId;
    private boolean useLocation;
    /**
     * Starts true: requestAd sends nothing until onConnected or onConnectionFailed clears it, or
     * the location client cannot be built or connected.
     */
    private boolean waitingForLocation = true;
    /**
     * The thread sets this back to null once the id lookup completes normally.
     */
    private Thread idThread;

    public AdManager(Context context, String userId)
    {
        // Public callers always get location lookup turned on.
        this(context, userId, true);
    }

    private AdManager(
            Context applicationContext,
            String userId,
            boolean useLocation)
    {
        setAppContext(applicationContext);
        this.userId = userId;
        this.useLocation = useLocation;
        // A Handler built with no arguments binds to the constructing thread's looper, so every
        // listener callback is posted to that thread.
        mainHandler = new Handler();
        idThread = null;
        idReady = false;
        initialize();
    }

    private static void setAppContext(Context context)
    {
        appContext = context;
    }

    /**
     * The runnable uses the passed reference, so clearing the field right after does not affect
     * it. isAdLoaded turns false at once, even before adShown runs.
     */
    private void notifyAdShown(final RichMediaAd currentAd, final boolean adIsFullScreen) {
        if (listener != null) {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.adShown(currentAd, adIsFullScreen);
                }
            });
        }
        this.currentAd = null;
    }

    /**
     * The URL is request.toString(). A parse failure and a network error both become a RichMediaAd
     * with result type -1, so deliverAdResult always gets an object. Volley calls both listeners
     * on the main thread.
     */
    private void sendAdRequest(AdRequest request)
    {
        AdLog.info("AdManager->", "doServerRequest adRequest: " + request.toString());

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                request.toString(),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        AdLog.info("AdManager->", "sendRequest onResponse: " + response);
                        try {
                            currentAd = AdXmlHandler.parse(response);
                        } catch(Exception e) {
                            AdLog.error("AdManager->", "doServerRequest.onResponse cannot parse response: " + e.toString());
                            currentAd = new RichMediaAd();
                            currentAd.setResultType(-1);
                        }

                        deliverAdResult();
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                AdLog.info("AdManager->", "sendRequest onErrorResponse: " + error.toString());
                currentAd = new RichMediaAd();
                currentAd.setResultType(-1);
                deliverAdResult();
            }
        });

        // Add the request to the RequestQueue.
        if (AdUtils.isNetworkAvailable(appContext))
        {
            AdLog.info("AdManager->", "addToRequestQueue");
            VolleyQueue.getInstance(appContext).add(stringRequest, "AdManager->");
        }
        else
            AdLog.info("AdManager->", "isNetworkAvailable = false");
    }

    private void initialize()
    {
        AdLog.info("AdManager->", "initialize");
        deviceId = AdUtils.getDeviceId(getAppContext());
        appPackage = AdUtils.getAppPackage(getAppContext());
        batteryState = new BatteryState();
        registerBatteryReceiver();

        // The lookup runs off the calling thread. Its requestAd call sends only if location has
        // already settled; otherwise the location callback's later call sends.
        idThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                advertisingId = AdUtils.getAdvertisingId(getAppContext());
                AdLog.info("AdManager->", "threadGoogleAdvertisingId.run googleAdvertisingId=" + advertisingId);
                idReady = true;
                idThread = null;
                requestAd();
            }
        });

        // A failing lookup still marks the id ready, so the request goes out with whatever
        // advertisingId holds, which may be null.
        idThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                idReady = true;
                requestAd();
            }
        });
        idThread.start();

        // A null or empty user id makes the constructor throw IllegalArgumentException.
        if (userId == null || userId.length() == 0)
            throw new IllegalArgumentException("User Id cannot be null or empty");

        // Only API level 17 and above can send requests.
        apiSupported = AdUtils.getApiLevel(getAppContext()) > 16;

        if(useLocation)
        {
            try
            {
                locationClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                locationClient.connect();
            } catch (Exception e)
            {
                AdLog.error("AdManager->", "initialize googleplayservices error: " + e.toString());
                // Clearing the wait here keeps requests from staying blocked forever. The id
                // thread's requestAd then sends.
                waitingForLocation = false;
            }
        }
    }

    private void notifyNoAdFound()
    {
        if (listener != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.noAdFound();
                }
            });
        }

        currentAd = null;
    }

    private AdRequest buildAdRequest()
    {
        if (request == null)
        {
            request = new AdRequest();
            request.setAppPackage(appPackage);
            request.setAdvertisingId(advertisingId);
            request.setUserId(userId);
            request.setDeviceId(deviceId);
            request.setOsName(AdUtils.getOsName());
            request.setScreenWidth(AdUtils.getScreenWidth(appContext));
            request.setScreenHeight(AdUtils.getScreenHeight(appContext));
            // This second setDeviceId overwrites the one above, so the request carries the hashed
            // id.
            request.setDeviceId(AdUtils.getHashedDeviceId(appContext));
        }

        if (batteryState != null)
        {
            request.setBatteryScale(batteryState.getScale());
            request.setBatteryLevel(batteryState.getLevel());
            request.setBatteryPlugged(batteryState.getPlugged());
        }

        request.setTimestamp(System.currentTimeMillis());
        request.setConnectionType(AdUtils.getConnectionType(appContext));

        if(useLocation)
        {
            // This runs when the location client produced nothing, for example after a
            // SecurityException in onConnected.
            if (lastLocation == null)
                lastLocation = AdUtils.getLastKnownLocation(appContext);
        }

        if (lastLocation != null)
        {
            request.setLatitude(lastLocation.getLatitude());
            request.setLongitude(lastLocation.getLongitude());
        }

        request.setRequestType(1);
        request.setServerUrl(serverUrl);
        AdLog.info("AdManager->", "getRequest: " + request.toString());
        return request;
    }

    private Context getAppContext()
    {
        return getStaticContext();
    }

    private static Context getStaticContext()
    {
        return appContext;
    }

    private void deliverAdResult()
    {
        try{
            // The receiver may already have unregistered itself after its single reading. The
            // exception that this causes is ignored.
            appContext.unregisterReceiver(batteryReceiver);
        }catch (Exception err){}

        // Result types 3 to 6 count as a loaded ad and are kept in currentAd for showAd. Every
        // other value, including 2 and the -1 set on errors, goes to notifyNoAdFound.
        if (currentAd.getResultType() == 3 ||
            currentAd.getResultType() == 4 ||
            currentAd.getResultType() == 5 ||
            currentAd.getResultType() == 6)
        {
            // With no listener nothing is reported, and currentAd stays set, so isAdLoaded stays
            // true.
            if (listener == null)
                return;
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.adLoadSucceeded(currentAd);
                }
            });
        }
        else if (currentAd.getResultType() == 2)
        {
            if (listener == null)
                return;
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // notifyNoAdFound posts again, so noAdFound runs one handler turn later, and
                    // currentAd is cleared as soon as this runnable runs.
                    notifyNoAdFound();
                }
            });
        }
        else
        {
            if (listener == null)
                return;
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyNoAdFound();
                }
            });
        }
    }

    private void registerBatteryReceiver()
    {
        // Takes one reading and then unregisters itself. batteryState keeps the default
        // BatteryState until that reading arrives.
        batteryReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int usbPlugged;
                int scale;
                int level;
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int acPlugged = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC ? 1 : 0);
                usbPlugged = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB ? 1 : 0);
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                // 2 = USB, 1 = AC, 0 = not plugged
                int plugged = (usbPlugged != 0 ? 2 : acPlugged);
                batteryState = new BatteryState(scale, level, plugged);
                try{
                    appContext.unregisterReceiver(batteryReceiver);
                }catch (Exception err){}
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away.
        appContext.registerReceiver(batteryReceiver, intentFilter);
    }

    public boolean isAdLoaded() {
        // True whenever a result object is held, including a failed or no-ad result that has not
        // been cleared yet.
        return currentAd != null;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        AdLog.info("AdManager->", "onConnected");

        try
        {
            // Throws SecurityException when the app lacks location permission. lastLocation then
            // stays null, and buildAdRequest falls back to AdUtils.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);

            if(lastLocation != null)
                AdLog.info("AdManager->", "Location: " + lastLocation.toString());
        }
        catch (SecurityException se)
        {
            AdLog.error("AdManager->", "onConnected SecurityException: " + se.toString());
        }
        // The location is read once, so the connection is not kept.
        locationClient.disconnect();

        // Location has now settled. The request goes out here if the advertising id is already
        // ready.
        waitingForLocation = false;
        requestAd();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        AdLog.info("AdManager->", "onConnectionFailed");

        if(locationClient != null && locationClient.isConnected())
            locationClient.disconnect();

        // Falls back to the last known location so a failed connection still lets the request
        // carry coordinates.
        lastLocation = AdUtils.getLastKnownLocation(appContext);// gets last known
        waitingForLocation = false;
        requestAd();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        AdLog.info("AdManager->", "onConnectionSuspended retry");
        // Reconnects; the eventual onConnected call clears the wait and requests the ad.
        locationClient.connect(); // try again
    }

    /**
     * There are three gates: API support, settled location and a ready id. The id thread and the
     * location callbacks each call this, so the request goes out once both have finished.
     */
    public void requestAd()
    {
        if(!apiSupported)
            return;

        if(waitingForLocation)
            return;

        AdLog.info("AdManager->", "requestAd");

        if(idReady)
            sendAdRequest(buildAdRequest());
    }

    public void setListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void showAd()
    {
        Activity mainActivity;
        try {
            // A non-Activity context makes the cast throw, and showAd returns without notifying
            // anyone.
            mainActivity = (Activity)getAppContext();
        } catch (ClassCastException e) {
            AdLog.error("AdManager->", "showAd error=" + e.toString());
            return;
        }
        AdLog.info("AdManager->", "showAd response: " + currentAd);

        // With nothing loadable, the listener still hears adShown, with adIsFullScreen false and a
        // possibly null ad.
        if(currentAd == null ||
           currentAd.getResultType() == 2 ||
           currentAd.getResultType() == -1) {
            notifyAdShown(currentAd, false);
            return;
        }
        RichMediaAd ad = currentAd;// alias
        int adType = ad.getAnimationType();
        int enterAnimationResId = 0;
        int exitAnimationResId = 0;

        // enter and exit animations for the ad's animation type
        switch (adType) {
            case 1:
                enterAnimationResId = AdUtils.getEnterAnimation(1);
                exitAnimationResId = AdUtils.getExitAnimation(1);
                break;
            case 2:
                enterAnimationResId = AdUtils.getEnterAnimation(3);
                exitAnimationResId = AdUtils.getExitAnimation(2);
                break;
            case 3:
                enterAnimationResId = AdUtils.getEnterAnimation(2);
                exitAnimationResId = AdUtils.getExitAnimation(3);
                break;
            case 4:
                enterAnimationResId = AdUtils.getEnterAnimation(5);
                exitAnimationResId = AdUtils.getExitAnimation(4);
                break;
            case 5:
                enterAnimationResId = AdUtils.getEnterAnimation(4);
                exitAnimationResId = AdUtils.getExitAnimation(5);
                break;
        }

        boolean adIsFullScreen = false;

        try
        {
            // Without a network nothing is launched, and the finally block still reports adShown
            // with false.
            if(AdUtils.isNetworkAvailable(getAppContext()))
            {
                ad.setTimestamp(System.currentTimeMillis());
                AdLog.info("AdManager->", "showAd clickType: " + ad.getClickType());
                Intent browserIntent;

                switch(ad.getClickType())
                {
                    // BROWSER_LIGHT differs from INAPP and the default only by the
                    // inapp_like_browser_view extra.
                    case BROWSER_LIGHT:
                        browserIntent = new Intent(getAppContext(), InAppWebView.class);
                        browserIntent.putExtra("REDIRECT_URI", ad.getLink().getUrl());
                        browserIntent.putExtra("inapp_like_browser_view", true);
                        browserIntent.putExtra("inapp_open_link_type", ad.getOpenLinkType().getIntValue());
                        browserIntent.putExtra("inapp_animation_type", ad.getAnimationType());
                        getAppContext().startActivity(browserIntent);
                        break;
                    case INAPP:
                        browserIntent = new Intent(getAppContext(), InAppWebView.class);
                        browserIntent.putExtra("REDIRECT_URI", ad.getLink().getUrl());
                        browserIntent.putExtra("inapp_open_link_type", ad.getOpenLinkType().getIntValue());
                        browserIntent.putExtra("inapp_animation_type", ad.getAnimationType());
                        getAppContext().startActivity(browserIntent);
                        break;
                    case BROWSER:
                        // Hands the link to whatever app handles ACTION_VIEW, so the animation
                        // extras are not passed.
                        Uri uriUrl = Uri.parse(ad.getLink().getUrl());
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        getAppContext().startActivity(launchBrowser);
                        break;
                    default:
                        browserIntent = new Intent(getAppContext(), InAppWebView.class);
                        browserIntent.putExtra("REDIRECT_URI", ad.getLink().getUrl());
                        browserIntent.putExtra("inapp_open_link_type", ad.getOpenLinkType().getIntValue());
                        browserIntent.putExtra("inapp_animation_type", ad.getAnimationType());
                        getAppContext().startActivity(browserIntent);
                        break;
                }

                ad.setTimestamp(System.currentTimeMillis());
                // The transition is applied to the activity after startActivity, using the ids
                // chosen above.
                InAppWebView.applyTransition(mainActivity, enterAnimationResId, exitAnimationResId);
                adIsFullScreen = true;
                // The manager is registered only after a launch succeeds, keyed by the ad's id.
                adsById.put(ad.getId(), new WeakReference<>(this));
            }
        } catch (Exception e) {} finally {
            AdLog.info("AdManager->", "showAd notifiAdShow ad: " + ad.toString());
            notifyAdShown(ad, adIsFullScreen);
        }
    }
}
