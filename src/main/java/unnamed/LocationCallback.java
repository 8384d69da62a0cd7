package unnamed;

import android.location.Location;

/**
 * Receives every GPS fix that LocationTracker gets.
 */
public interface LocationCallback
{
    void onGpsUpdate(Location location);
}
