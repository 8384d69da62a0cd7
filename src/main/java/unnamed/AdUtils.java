package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.zenteno.android.speedometer3.R;

/**
 * Device, network and location facts for the ad request, and the transitions of the ad's
 * animation types 1 to 5 (0, no animation, for any other type).
 */
public class AdUtils
{
    /**
     * The ad server: the system property mad.server.url, so that a run can point it at this
     * machine, else the maker's server.
     */
    public static String getServerUrl()
    {
        return System.getProperty("mad.server.url", "https://adserver.example/upload/request.php");
    }

    public static String getDeviceId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppPackage(Context context)
    {
        return context.getPackageName();
    }

    /**
     * Blocks, so it is called off the main thread. Null when the lookup fails or the user has
     * limited ad tracking.
     */
    public static String getAdvertisingId(Context context)
    {
        try
        {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info.isLimitAdTrackingEnabled() ? null : info.getId();
        } catch (Exception e)
        {
            AdLog.error("AdUtils->", "getAdvertisingId error: " + e.toString());
            return null;
        }
    }

    public static int getApiLevel(Context context)
    {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsName()
    {
        return "Android";
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * SHA-256 of the device id in hex; null when there is no device id.
     */
    public static String getHashedDeviceId(Context context)
    {
        String deviceId = getDeviceId(context);
        if (deviceId == null)
            return null;
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(Charset.forName("UTF-8"))))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The active network's type name (e.g. WIFI, MOBILE), or NONE.
     */
    public static String getConnectionType(Context context)
    {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isNetworkAvailable(Context context)
    {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * The newest last known fix of the enabled providers; null when there is none or location
     * access is not granted.
     */
    public static Location getLastKnownLocation(Context context)
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try
        {
            for (String provider : manager.getProviders(true))
            {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e)
        {
            AdLog.error("AdUtils->", "getLastKnownLocation SecurityException: " + e.toString());
        }
        return best;
    }

    public static int getEnterAnimation(int animationType)
    {
        switch (animationType)
        {
            case 1: return R.anim.mad_slide_in_right;
            case 2: return R.anim.mad_slide_in_left;
            case 3: return R.anim.mad_slide_in_bottom;
            case 4: return R.anim.mad_slide_in_top;
            case 5: return R.anim.mad_fade_in;
            default: return 0;
        }
    }

    public static int getExitAnimation(int animationType)
    {
        switch (animationType)
        {
            case 1: return R.anim.mad_slide_out_left;
            case 2: return R.anim.mad_slide_out_right;
            case 3: return R.anim.mad_slide_out_top;
            case 4: return R.anim.mad_slide_out_bottom;
            case 5: return R.anim.mad_fade_out;
            default: return 0;
        }
    }
}
