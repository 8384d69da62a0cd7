/*
 * Drives MainActivity through Robolectric with location fixes injected into the shadow
 * LocationManager. The tests cover the speedometer sweep and needle, recording, pausing and saving
 * a track, resuming a track after the activity is destroyed, tab switching, and the
 * location-permission and missing-GPS dialogs. start() grants the permission only when asked to,
 * then sets the activity up. fix(), click() and press() each idle the main looper afterwards, so
 * listeners and posted work have run before a test reads private fields through getField.
 */
package pl.zenteno.android.speedometer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.androidplot.xy.SimpleXYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.zenteno.android.speedometer3.views.SpeedView;
import unnamed.TrackDatabase;
import unnamed.TrackRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * JUnit makes a new instance for each test, so these fields are fresh each time and the
     * location manager belongs to that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(boolean granted)
    {
        // The grant must come before setup; without it the activity asks for the permission during
        // setup, which the denial test relies on.
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double latitude, float metresPerSecond)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(21.0);
        location.setSpeed(metresPerSecond);
        location.setTime(System.currentTimeMillis());
        // The shadow hands the fix to registered listeners, so the activity only sees it after it
        // has asked for GPS updates.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches newest first, so a test gets the latest dialog of the given type even when a dialog
     * of another type was shown later; returns null if none matches.
     */
    private <T extends Dialog> T shownDialog(Class<T> type)
    {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (type.isInstance(dialogs.get(i)))
                return type.cast(dialogs.get(i));
        return null;
    }

    private void press(int button)
    {
        shownDialog(AlertDialog.class).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image(int id)
    {
        // Returns the resource id the ImageView's current drawable was created from, so a test can
        // compare it with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void speedometerSweepsOnceThenFollowsGps()
    {
        start(true);
        SpeedView speedView = activity.findViewById(R.id.speedView);
        // A fixed-size bitmap canvas lets the test call draw() directly and advance the animation
        // one frame per call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(425, 431, Bitmap.Config.ARGB_8888));
        float top = -1000;
        // Draws until the view sets canUpdate, at most 100 frames, and keeps the highest
        // needleAngle reached; the sweep must peak at 209 and settle at -31.
        for (int i = 0; i < 100 && !(Boolean) getField(speedView, "canUpdate"); i++)
        {
            speedView.draw(canvas);
            top = Math.max(top, (Float) getField(speedView, "needleAngle"));
        }
        assertEquals(209f, top, 0f);
        assertEquals(-31f, (Float) getField(speedView, "needleAngle"), 0f);

        click(R.id.startstopButton);
        fix(52.0, 10f);
        for (int i = 0; i < 50; i++)
            speedView.draw(canvas);

        // 10 m/s times 3.6 gives 36 km/h. The activity keeps it zero-padded to three digits and
        // the view keeps it without padding.
        assertEquals("036", getField(activity, "speedText"));
        assertEquals("36", getField(speedView, "speedText"));
        // After 50 frames the needle is expected at -6 + 0.8 * 6 = -1.2.
        assertEquals(-6 + 0.8f * 6, (Float) getField(speedView, "needleAngle"), 0.001f);

        // The test expects five frames to be enough to reach a target of 36.4 from the current 36.
        speedView.setTarget(36.4, "036");
        for (int i = 0; i < 5; i++)
            speedView.draw(canvas);
        assertTrue((Boolean) getField(speedView, "targetReached"));
    }

    @Test
    public void trackIsRecordedPausedResumedAndSaved()
    {
        start(true);
        click(R.id.startstopButton);
        // Starting a track shows a ProgressDialog that stays up until the first fix arrives.
        ProgressDialog wait = shownDialog(ProgressDialog.class);
        assertTrue(wait.isShowing());
        assertEquals(R.drawable.pause_active, image(R.id.startstopButton));

        // The fixes are 0.0009° of latitude apart, about 100 m each. Speeds of 10, 20 and 15 m/s
        // are 36, 72 and 54 km/h.
        fix(52.0, 10f);
        assertFalse(wait.isShowing());
        fix(52.0009, 20f);
        fix(52.0018, 15f);

        click(R.id.pauseButton);
        assertEquals(R.drawable.stop_active, image(R.id.pauseButton));
        // A fix while paused, at 30 m/s (108 km/h), must not raise the maximum above 72.
        fix(52.01, 30f);
        assertEquals("72", getField(activity, "maxSpeedText"));

        // Two presses from the paused state leave the button on the play image, with one track
        // saved.
        click(R.id.startstopButton);
        click(R.id.startstopButton);
        assertEquals(R.drawable.play, image(R.id.startstopButton));

        List<TrackRecord> tracks = new TrackDatabase(app).getTracks();
        assertEquals(1, tracks.size());
        assertEquals(72f, tracks.get(0).getMaxSpeed(), 0f);
        // Only 0.1 km of the roughly 0.2 km between the first and third fixes is expected, and the
        // paused fix adds nothing.
        assertEquals(0.1f, tracks.get(0).getDistance(), 0.001f);
        SimpleXYSeries series = getField(activity, "plotSeries");
        // One plot point per simulated fix, the paused one included.
        assertEquals(4, series.size());
    }

    @Test
    public void stopWithoutDistanceSavesNothing()
    {
        start(true);
        click(R.id.startstopButton);
        fix(52.0, 10f);
        click(R.id.startstopButton);
        // A single fix gives no distance, and a stop with no distance saves no track.
        assertEquals(0, new TrackDatabase(app).getTracks().size());
    }

    @Test
    public void stopAfterReturningToTheScreenStartsAFreshTrack()
    {
        start(true);
        click(R.id.startstopButton);
        fix(52.0, 10f);
        // Pausing and resuming the activity in between must make the next start begin a new track,
        // so the plot holds only the one fix that follows.
        controller.pause().resume();
        click(R.id.startstopButton);
        click(R.id.startstopButton);
        fix(52.0, 10f);
        SimpleXYSeries series = getField(activity, "plotSeries");
        assertEquals(1, series.size());
    }

    @Test
    public void runningTrackSurvivesLeavingTheScreenUntilDoubleBack()
    {
        start(true);
        click(R.id.startstopButton);
        fix(52.0, 10f);
        fix(52.0009, 20f);
        fix(52.0018, 15f);
        long startTime = getField(activity, "startTime");
        controller.pause().stop().destroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("continue_track", false));

        // The recreated activity picks up the saved track, with the same maximum and the same
        // start time.
        start(true);
        assertEquals("72", getField(activity, "maxSpeedText"));
        assertEquals(startTime, (long) getField(activity, "startTime"));
        click(R.id.startstopButton);
        fix(52.0027, 5f);
        assertEquals("72", getField(activity, "maxSpeedText"));
        // The fix after recreation adds no distance; only the 100 m between the second and third
        // original fixes counts.
        assertEquals(100f, (Float) getField(activity, "distanceMeters"), 0.1f);

        // Back must be pressed twice: the first press only shows a toast, and the second finishes
        // the activity and clears continue_track.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.toast_press_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("continue_track"));
    }

    @Test
    public void tabsSwitchPanelsAndImagesAndPubLinkOpensTheStore()
    {
        start(true);
        click(R.id.tabHistoryButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainPanel).getVisibility());
        assertEquals(R.drawable.tab2_on, image(R.id.tabHistoryButton));
        assertEquals(R.drawable.tab1_off, image(R.id.tabMainButton));

        click(R.id.tabInfoButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.historyPanel).getVisibility());
        assertEquals(R.drawable.tab3_on, image(R.id.tabInfoButton));

        click(R.id.pub_link);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:ExampleDev", store.getDataString());

        click(R.id.tabMainButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainPanel).getVisibility());
        assertEquals(R.drawable.tab1_on, image(R.id.tabMainButton));
    }

    @Test
    public void deniedLocationAccessOffersSettingsOrAsksAgain()
    {
        start(false);
        ShadowActivity shadow = shadowOf(activity);
        // The activity asks for location access during setup with request code 8.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        shadow.clearNextStartedActivities();
        // Both results are denied. With no rationale to show, the dialog's positive button leads
        // to this app's details page in system settings.
        activity.onRequestPermissionsResult(8, request.requestedPermissions, denied);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Once a rationale should be shown, the same denial makes the positive button ask for the
        // permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(8, request.requestedPermissions, denied);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void startWithGpsSwitchedOffOpensLocationSettings()
    {
        start(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.startstopButton);
        // With GPS off, the start press opens location settings and trackState is left at 1.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, (int) getField(activity, "trackState"));
    }

    @Test
    public void deviceWithoutGpsGetsADialogThatClosesTheApp()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // The GPS provider is removed between create and start, so its absence is noticed when the
        // activity starts or resumes.
        shadowOf((LocationManager) activity.getSystemService(Application.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
        controller.start().resume();
        // The neutral button of the missing-GPS dialog finishes the activity.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }
}
