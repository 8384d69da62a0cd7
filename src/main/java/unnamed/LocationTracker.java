package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the GPS provider for every fix (no minimum time or distance) and hands each one to the
 * callback. The manager is static: MainActivity reads it to tell whether a tracker is running,
 * so stopUpdates clears it again.
 */
public class LocationTracker implements LocationListener
{
    public static LocationManager locationManager;
    private LocationCallback callback;

    /**
     * Without location access, or on a device with no GPS, the request throws; it is logged and
     * no fix arrives.
     */
    public void init(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException | IllegalArgumentException e)
        {
            AppLog.error("LocationTracker->", "init: " + e.toString());
        }
    }

    public void setCallback(LocationCallback callback)
    {
        this.callback = callback;
    }

    public void stopUpdates()
    {
        if (locationManager != null)
            locationManager.removeUpdates(this);

        locationManager = null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (callback != null)
            callback.onGpsUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
