package pl.zenteno.android.rodo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import pl.zenteno.android.rodo.utils.RodoCompletedListener;

/**
 * Shows the consent screen until the user accepts it once. The activity passed in must be a
 * RodoCompletedListener; it gets the screen's result in onActivityResult, or onRodoAccepted at
 * once when consent was already given. The three flags are taken and left unused.
 */
public class RodoAppConnector
{
    static final String PREFS = "rodo";
    static final String KEY_ACCEPTED = "accepted";

    private static final int REQUEST_CODE = 7001;

    public static void startRodoActivity(Activity activity, boolean flag1, boolean flag2, boolean flag3)
    {
        if (activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false))
        {
            ((RodoCompletedListener) activity).onRodoAccepted();
        }
        else
        {
            activity.startActivityForResult(new Intent(activity, RodoActivity.class), REQUEST_CODE);
        }
    }
}
