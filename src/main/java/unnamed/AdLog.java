package unnamed;

import android.util.Log;

/**
 * The ad SDK's log: each call writes the message under the caller's tag.
 */
public class AdLog
{
    public static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }
}
