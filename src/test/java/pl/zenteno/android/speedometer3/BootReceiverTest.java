/*
 * Checks the "sign" entry in the private "smartpush" preferences. Once MainActivity is set up it
 * holds R.string.dl_sign, and after a boot-completed broadcast it holds R.string.admob_unid.
 */
package pl.zenteno.android.speedometer3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest
{
    @Test
    public void pushIsRegisteredAtStartAndAfterBoot()
    {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences push = app.getSharedPreferences("smartpush", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.dl_sign), push.getString("sign", null));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs from the main looper, so the looper is idled before the preference is
        // read a second time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.admob_unid), push.getString("sign", null));
    }
}
