/*
 * On each broadcast it is registered for, it creates a SmartPush object with the app's admob_unid
 * string and keeps no reference to it.
 */
package pl.zenteno.android.speedometer3.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.zenteno.android.smartpush.SmartPush;
import pl.zenteno.android.speedometer3.R;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        new SmartPush(context, context.getString(R.string.admob_unid));
    }
}
