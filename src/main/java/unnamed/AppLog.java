package unnamed;

import android.util.Log;

/**
 * The app's log: each call writes the message under the caller's tag.
 */
public class AppLog
{
    public static void log(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }
}
