package unnamed;

import android.content.Context;

/**
 * App-wide set-up at start: the request queue every ad request goes through is built here with
 * the application context, so the singleton never holds an activity.
 */
public class AppInitializer
{
    public static void init(Context context)
    {
        VolleyQueue.getInstance(context);
    }
}
