/*
 * Exercises MainActivity's history tab against TrackDatabase. A track recorded from direct
 * onGpsUpdate calls shows up as one formatted row, a long press deletes a row only after the
 * positive button, an old serialized data.bin list is imported once, and the info button offers an
 * update link. Each test goes through start(), which sets up the activity and drains the main
 * looper, so the history loaded in the background is in place before any view is read.
 */
package pl.zenteno.android.speedometer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.zenteno.android.speedometer3.models.HistoryElement;
import unnamed.DateFormats;
import unnamed.TrackDatabase;
import unnamed.TrackRecord;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
    /**
     * Set afresh in setUp before each test, where the location permission is also granted before
     * any activity is built.
     */
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The old history is read on the calling thread; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MainActivity start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the history-loading result posted to the main looper; without this the list
        // could still be empty when a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Every fix shares longitude 21.0 and a speed of 10 m/s (36 km/h), so only the latitude
     * changes the distance between two fixes.
     */
    private static Location fix(double lat)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(21.0);
        location.setSpeed(10f);
        return location;
    }

    /** The dialog's button handler runs the listener from the main looper. */
    private static void click(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the adapter for a fresh row view instead of reading laid-out children, so the ListView
     * needs no measure or layout pass.
     */
    private static String row(ListView list, int position, int id)
    {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void stoppedTrackIsListedInHistoryTab() throws Exception
    {
        MainActivity activity = start();
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.startstopButton).performClick();
        activity.onGpsUpdate(fix(52.0));
        activity.onGpsUpdate(fix(52.0));
        // Sleeping 1300 ms lets at least one whole second pass since the first fix while staying
        // under two, so the average is taken over exactly 1 s.
        Thread.sleep(1300);
        activity.onGpsUpdate(fix(52.009));
        activity.findViewById(R.id.startstopButton).performClick();
        activity.findViewById(R.id.tabHistoryButton).performClick();

        ListView list = activity.findViewById(R.id.trackListView);
        assertEquals(1, list.getAdapter().getCount());
        String date = row(list, 0, R.id.dateText);
        // Either the date at the start or the date now is accepted, in case the formatted value
        // changes while the test runs.
        assertTrue(date, date.equals(DateFormats.dateFormat.format(new Date(before)))
                || date.equals(DateFormats.dateFormat.format(new Date())));
        // 1 km in 1 s, as the average counts whole seconds since the first fix.
        float metres = fix(52.0).distanceTo(fix(52.009));
        assertEquals(metres * 3.6f, Float.parseFloat(row(list, 0, R.id.avgSpeedText)), 0.1f);
        // Max speed is every fix's 10 m/s times 3.6. Distance is the roughly 1 km from latitude
        // 52.0 to 52.009, shown to one decimal.
        assertEquals("36.0", row(list, 0, R.id.maxSpeedText));
        assertEquals("1.0", row(list, 0, R.id.distanceText));
    }

    @Test
    public void longPressDeletesThatTrackOnlyOnConfirm()
    {
        TrackDatabase db = new TrackDatabase(app);
        db.addTrack(new TrackRecord("first", 10f, 20f, 1f));
        db.addTrack(new TrackRecord("second", 30f, 40f, 2f));
        MainActivity activity = start();
        activity.findViewById(R.id.tabHistoryButton).performClick();
        ListView list = activity.findViewById(R.id.trackListView);

        // Position 1 is the second row; the asserts below expect it to be the track dated
        // "second".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        click(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves both rows in the database.
        assertEquals(2, db.getTracks().size());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        click(DialogInterface.BUTTON_POSITIVE);
        List<TrackRecord> tracks = db.getTracks();
        assertEquals(1, tracks.size());
        assertEquals("first", tracks.get(0).getDate());
        // The adapter shrinks along with the database, so the visible list is refreshed after the
        // delete.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void oldHistoryFileIsCopiedOnce() throws Exception
    {
        List<HistoryElement> old = new ArrayList<>();
        old.add(new HistoryElement("2017-03-01 10:00", "20.5", "48", "12.3"));
        old.add(new HistoryElement("2017-03-02 11:00", "30.0", "60", "5.0"));
        // Writes the list in the old format: one Java-serialized List of HistoryElement in the
        // app's private data.bin.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("data.bin", Context.MODE_PRIVATE)))
        {
            out.writeObject(old);
        }

        start();
        TrackDatabase db = new TrackDatabase(app);
        List<TrackRecord> tracks = db.getTracks();
        assertEquals(2, tracks.size());
        assertEquals("2017-03-01 10:00", tracks.get(0).getDate());
        assertEquals(20.5f, tracks.get(0).getAvgSpeed(), 0f);
        assertEquals(48f, tracks.get(0).getMaxSpeed(), 0f);
        assertEquals(12.3f, tracks.get(0).getDistance(), 0f);

        // A second start must not import data.bin again; the count staying at 2 shows the copy
        // happens once.
        start();
        assertEquals(2, db.getTracks().size());
    }

    @Test
    public void infoButtonOffersUpdate()
    {
        MainActivity activity = start();
        activity.findViewById(R.id.infoButton).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view id comes from the appcompat library because the dialog is the support
        // AlertDialog.
        assertEquals(activity.getString(R.string.update_title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Version 1.4.3", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.update_url), intent.getDataString());
    }
}
