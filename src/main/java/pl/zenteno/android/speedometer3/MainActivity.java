/*
 * Runs a GPS speedometer screen that turns location fixes into a speed gauge, a rolling speed plot
 * and per-track distance, average and maximum. Fixes reach onGpsUpdate from a LocationTracker
 * callback or a LocationListener. The start/stop and pause buttons drive changeTrackState, an
 * integer state machine whose flags (tracking, paused, newTrack, continueTrack) decide how fixes
 * are counted. Track figures are kept as text and written to shared preferences on pause and in
 * onPause, so an interrupted track can be continued; stopping a track saves it to a TrackDatabase,
 * and the history tab lists and deletes those records. Location permission is requested from
 * onResume, startLocationService and the start button, and a one-time background task copies an
 * older serialized history file into the database.
 */
package pl.zenteno.android.speedometer3;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import pl.zenteno.android.smartpush.SmartPush;
import pl.zenteno.android.speedometer3.models.HistoryElement;
import pl.zenteno.android.speedometer3.views.SpeedView;
import pl.lanvotro.android.mad.sdk.Ad;
import pl.lanvotro.android.mad.sdk.AdListener;
import pl.lanvotro.android.mad.sdk.AdManager;
import pl.lanvotro.android.mad.sdk.banner.AdView;

import unnamed.AppInitializer;
import unnamed.AppLog;
import unnamed.DateFormats;
import unnamed.LocationCallback;
import unnamed.LocationTracker;
import unnamed.TrackDatabase;
import unnamed.TrackRecord;
import unnamed.UpdateDialog;

/**
 * Implements LocationCallback so a LocationTracker can deliver fixes straight to onGpsUpdate; the
 * LocationListener built in initViews forwards to the same method.
 */
public class MainActivity extends Activity implements LocationCallback {

    /**
     * Default shared preferences hold an interrupted track under continue_track, track_avg,
     * track_max, track_distance and track_start_time, plus the history_copied_to_db flag used by
     * the migration.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Highest rounded km/h of the current track. It only rises while not paused, is cleared on
     * stop and on a new track's first fix, and is restored from maxSpeedText when a saved track is
     * continued.
     */
    private double maxSpeed;

    private AdManager adManager;
    private InterstitialAd interstitialAd;

    private ProgressDialog progressDialog;

    /**
     * Holds the GPS-missing dialog so exitApp can dismiss it before finishing.
     */
    private AlertDialog dialog;

    /**
     * Shows a non-cancelable alert whose positive button runs the given action. Passing -1 as
     * negativeButtonText leaves out the negative button; otherwise that button only cancels the
     * dialog. The title and button texts are string resource ids, while the message is a plain
     * string.
     */
    public static void showConfirmDialog(Activity activity, int messageTitle, String mainMessage,
                                         int positiveButtonMessage, int negativeButtonText,
                                         final DialogInterface.OnClickListener positiveButtonAction) {

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity, pl.zenteno.android.rodo.R.style.Theme_AppCompat_Light_Dialog_Alert);

        dlgAlert.setTitle(messageTitle);
        dlgAlert.setMessage(mainMessage);
        dlgAlert.setCancelable(false);

        dlgAlert.setPositiveButton(activity.getString(positiveButtonMessage), positiveButtonAction);

        if (negativeButtonText != -1) {
            dlgAlert.setNegativeButton(activity.getString(negativeButtonText), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        dlgAlert.create().show();
    }

    /**
     * Handles the retry button of the denied-permission dialog. When the system still allows a
     * rationale, the permission is requested again. Otherwise the user is sent to this app's
     * details page in system settings to grant it there, because a new request would not show a
     * prompt.
     */
    private void onPermissionDialogResult(boolean canShowRequest, DialogInterface dialog, int which) {

        if (canShowRequest) {

            // Marking the request as made keeps onResume from issuing a second request when the
            // permission prompt closes and the activity resumes.
            permissionRequested = true;
            requestLocationPermission();

        } else {

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI naming this app makes the settings screen open on this app's own
            // details.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);


        }
    }

    private RelativeLayout screenLayout;

    private RelativeLayout mainPanel;
    private RelativeLayout historyPanel;
    private RelativeLayout infoPanel;

    private ImageView tabMainButton;
    private ImageView tabHistoryButton;
    private ImageView tabInfoButton;

    /**
     * Text shown on the gauge, zero-padded to three digits below 100. For example, 7 becomes 007
     * and 45 becomes 045.
     */
    private String speedText;


    /**
     * Holds the two most recent fixes of the running track. Distance is added from startPoint to
     * endPoint once both are set.
     */
    private Location startPoint;
    private Location endPoint;

    /**
     * Wall-clock millis of the first fix after a new track starts; 0 means no fix yet. A stopped
     * track is only saved when this is non-zero.
     */
    private long startTime;


    private XYPlot speedPlot = null;
    private SimpleXYSeries plotSeries = null;
    /**
     * Rounded km/h samples for the plot. addSpeedSample caps the list at 601 entries to fit the
     * plot's fixed 0..600 domain.
     */
    private LinkedList<Number> speedHistory;
    /**
     * Largest sample plotted in this track. The plot's upper range is widened to it.
     */
    private double plotMaxSpeed = 0;

    /**
     * Guards the history migration so the copy runs at most once per activity instance, even if
     * the task is started twice.
     */
    private boolean migrationStarted = false;


    /**
     * While paused, fixes still update lastSpeed, the plot and the two stored points, but
     * distance, average, maximum and the gauge stay frozen.
     */
    private boolean paused = false;
    /**
     * True when the track figures saved in preferences should be picked up instead of starting a
     * track from zero.
     */
    private boolean continueTrack = false;
    /**
     * Set when a fresh track starts. The next fix consumes it, stamps startTime and clears the
     * totals.
     */
    private boolean newTrack = false;
    /**
     * Fixes become plot samples and track figures only while this is true.
     */
    private boolean tracking = false;

    /**
     * Set by finishApp so the onPause that follows finish() does not write back the track keys
     * that finishApp just removed.
     */
    private boolean exiting = false;

    /**
     * Once true, onResume neither checks permissions again nor calls resumeOrStartTracking;
     * nothing in this class sets it back to false.
     */
    private boolean permissionRequested = false;

    private ImageView startStopButton;
    private ImageView pauseButton;
    private ImageView infoButton;

    /**
     * Track state: 1 is idle, 2 is running and 3 is paused. Values 4 to 7 are transient actions
     * that changeTrackState resolves back to 1, 2 or 3 before it returns.
     */
    private int trackState;

    private ListView trackListView;

    private TrackDatabase trackDb;
    /**
     * Records shown in the history list; a list position indexes directly into this list.
     */
    private List<TrackRecord> tracks;

    //GPS variables
    private LocationTracker locationTracker = null;
    /**
     * Forwards every location change to onGpsUpdate.
     */
    private LocationListener locationListener;

    /**
     * Raw speed of the last fix, in metres per second.
     */
    private double lastSpeed = 0.0;
    /**
     * Track distance in metres, summed from consecutive fix pairs while not paused.
     */
    private float distanceMeters = 0;

    private RelativeLayout pubLinkLayout;

    private SpeedView speedView;

    private Toast toast;

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackPressTime;

    /**
     * Converts m/s to km/h by multiplying by 3600 s/h and 0.001 km/m. For example, 10 m/s becomes
     * 36.0 km/h.
     */
    private double toKmh(double speed) {

        return speed * 3600.0 * 0.001;
    }

    /**
     * Rounds half up to the given number of decimals through BigDecimal; for example, 4.56 at one
     * place gives 4.6. NaN or an infinite value makes the BigDecimal constructor throw, and then
     * the error is logged and the value comes back unrounded.
     */
    private double roundDecimal(double value, int places) {

        BigDecimal bx = null;

        try {
            bx = new BigDecimal(value);
            bx = bx.setScale(places, RoundingMode.HALF_UP);
            value = bx.doubleValue();
        } catch (Exception e) {
            AppLog.error("MainActivity->", "roundDecimal error: " + e.toString());
        }

        return value;
    }

    /**
     * Formats the date with the shared DateFormats.dateFormat. Any failure is logged and an empty
     * string is returned instead.
     */
    private String formatDate(Date dateObj) {

        String formattedDate = "";

        try {

            formattedDate = DateFormats.dateFormat.format(dateObj);

        } catch (Exception e) {
            AppLog.error("MainActivity->", "getConvertedDate error = " + e.toString());
        }

        return formattedDate;

    }


    /**
     * Appends one sample to the plot history and redraws. The size check runs before the append,
     * so the list settles at 601 entries: at 601 it drops the oldest, then adds one.
     */
    private void addSpeedSample(double currentSpeed) {

        if (speedHistory.size() > 600) {
            speedHistory.removeFirst();
        }

        // A new peak widens the fixed range to the peak's integer part; for example, 63.0 km/h
        // gives 0..63. plotMaxSpeed is cleared when a track starts or stops, so the first sample
        // above zero in the next track sets the range again.
        if (currentSpeed > plotMaxSpeed) {
            plotMaxSpeed = currentSpeed;
            speedPlot.setRangeBoundaries(0, (int) plotMaxSpeed, BoundaryMode.FIXED);
        }

        speedHistory.addLast(currentSpeed);

        // Replaces the series data with the whole list as Y values only, so each sample's X is its
        // index in the list.
        plotSeries.setModel(speedHistory, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        // update the source model and refresh the GUI:
        speedPlot.redraw();
    }

    /**
     * First maps the button and the stable state to an action state, then runs that action, which
     * ends in a stable state. Idle + start gives 1 (start, then 2); running + start gives 6 (stop
     * and save, then 1); paused + start gives 5 (resume, then 2); running + pause gives 4 (pause,
     * then 3); idle + pause gives 7 (back to 1); paused + pause stays 3 and does nothing.
     */
    private void changeTrackState(int action) { // action = 0 means clicked on play button, action = 1 means clicked on pause button

        switch (action) {
            case 0:
                switch (trackState) {
                    case 1:
                        trackState = 1;
                        break;
                    case 2:
                        trackState = 6;
                        break;
                    case 3:
                        trackState = 5;
                        break;
                }

                break;

            case 1:
                switch (trackState) {
                    case 1:
                        trackState = 7;
                        break;

                    case 2:
                        trackState = 4;
                        break;
                }

                break;
        }


        AppLog.debug("MainActivity->", "sspStatus = " + trackState);

        switch (trackState) {
            case 1: //trasa nie uruchomiona, uruchamiamy nowa
                AppLog.debug("MainActivity->", "sspStatus1  startujemy nowa trase");
                // If GPS is switched off, the user is sent to location settings and trackState
                // stays 1, so the next start press tries again.
                if (isGPSEnabled()) {
                    screenLayout.setKeepScreenOn(true);

                    // This cancelable waiting dialog stays up until the first fix arrives;
                    // onGpsUpdate and onPause dismiss it.
                    progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.wait), true, true);

                    startStopButton.setImageResource(R.drawable.pause_active);
                    pauseButton.setImageResource(R.drawable.stop);

                    if (!continueTrack) {// poczatek nowej trasy
                        AppLog.debug("MainActivity->", "sspStatus1 robimy nowa trase");

                        speedView.showValue(0, "0");

                        speedHistory = new LinkedList<>();
                        startTime = 0;

                        plotMaxSpeed = 0;

                        distanceMeters = 0.0f;
                        startPoint = null;
                        endPoint = null;
                        maxSpeed = 0;
                        // newTrack lets the first fix stamp startTime, so time spent waiting for
                        // GPS does not count toward the average.
                        newTrack = true;
                        continueTrack = false;
                        // Storing false keeps resumeOrStartTracking from loading an older saved
                        // track's figures into this new one.
                        prefs.edit().putBoolean("continue_track", continueTrack).apply();

                    } else {    //kontynuujemy stara trase
                        AppLog.debug("MainActivity->", "sspStatus1 stara trasa");

                        // This branch runs when the activity was recreated while a track was
                        // saved: resumeOrStartTracking loaded continue_track and the texts, and
                        // initViews reset trackState to 1.
                        newTrack = false;
                        // The distance and maximum saved with the track go on from where they were.
                        distanceMeters = Float.valueOf(distanceText) * 1000;
                        // Stored distance text is in km, so "2.4" continues at 2400 m. An empty
                        // stored maximum becomes 0.
                        maxSpeed = maxSpeedText.isEmpty() ? 0 : Double.valueOf(maxSpeedText);

                    }

                    paused = false;
                    tracking = true;
                    // tracking switches on fix processing in onGpsUpdate, and state 2 marks the
                    // track as running.
                    trackState = 2;
                } else {

                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                break;

            case 2: //jestesmy po starcie, trasa uruchomiona

                break;

            case 3: //jestesmy po pauzie; rsestart albo stop

                break;

            case 4:// robimy pauze
                AppLog.debug("MainActivity->", "sspStatus4  robimy pauze");
                // Pausing releases keep-screen-on and stores the figures, so the track survives
                // the activity being closed while paused.
                screenLayout.setKeepScreenOn(false);

                paused = true;

                startStopButton.setImageResource(R.drawable.play);
                pauseButton.setImageResource(R.drawable.stop_active);

                prefsEditor = prefs.edit();

                continueTrack = true;
                // Distance is stored in km with one decimal; for example, 1234 m becomes "1.2".
                distanceText = String.valueOf(roundDecimal(distanceMeters / 1000, 1));

                prefsEditor.putBoolean("continue_track", continueTrack);
                prefsEditor.putString("track_avg", avgSpeedText);
                prefsEditor.putString("track_max", maxSpeedText);
                prefsEditor.putString("track_distance", distanceText);
                prefsEditor.putLong("track_start_time", startTime);
                prefsEditor.apply();


                trackState = 3;

                break;

            case 5: //odpauzowujemy trase
                AppLog.debug("MainActivity->", "sspStatus5  odpauzowujemy trase");
                paused = false;
                screenLayout.setKeepScreenOn(true);

                startStopButton.setImageResource(R.drawable.pause_active);
                pauseButton.setImageResource(R.drawable.stop);

                // The stored texts and start time are reloaded only when a saved track is flagged.
                // distanceMeters and maxSpeed keep their in-memory values here.
                continueTrack = prefs.getBoolean("continue_track", false);

                if (continueTrack) {
                    avgSpeedText = prefs.getString("track_avg", "");
                    maxSpeedText = prefs.getString("track_max", "");
                    distanceText = prefs.getString("track_distance", "");
                    startTime = prefs.getLong("track_start_time", 0);

                    speedView.showValue(0, "0");
                }


                // Cleared in memory only. The stored flag is written again on the next pause or in
                // onPause.
                continueTrack = false;

                trackState = 2;

                break;

            case 6: //zatrzymujemy calkowicie trase
                AppLog.debug("MainActivity->", "sspStatus6  zatrzymujemy calkowicie trase");
                screenLayout.setKeepScreenOn(false);
                tracking = false;

                // A track is saved only when it has a start time, more than 0.1 m of distance and
                // a maximum above zero. A stop before any fix therefore saves nothing.
                if (startTime != 0 && distanceMeters > 0.1 && maxSpeed > 0)
                    saveTrack();     //przenosimy wpis do bazy danych

                startStopButton.setImageResource(R.drawable.play);
                pauseButton.setImageResource(R.drawable.stop_active);


                speedView.showValue(0, "0");

                prefsEditor = prefs.edit();
                // Removing the saved-track keys makes a later resume or relaunch start from idle.
                // commit writes them synchronously here, unlike the apply calls elsewhere.
                prefsEditor.remove("continue_track");
                prefsEditor.remove("track_avg");
                prefsEditor.remove("track_max");
                prefsEditor.remove("track_distance");
                prefsEditor.remove("track_start_time");
                prefsEditor.commit();

                lastSpeed = 0.0;
                maxSpeed = 0;
                distanceMeters = 0;
                plotMaxSpeed = 0;

                newTrack = true;
                continueTrack = false;

                trackState = 1;

                break;

            case 7:
                AppLog.debug("MainActivity->", "sspStatus7  trasa nie uruchomiona a ktos nacisna pauze");

                trackState = 1;

                break;
        }

    }

    private String distanceText;
    private String maxSpeedText;
    private String avgSpeedText;


    /**
     * Requests both location permissions with request code 8, which onRequestPermissionsResult
     * matches. Below API 23 nothing is requested, since permissions are granted at install there.
     */
    private void requestLocationPermission() {
        AppLog.debug("MainActivity->", "requestLocationPermission");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
            }, 8);
        }
    }

    /**
     * Deletes the record at a list position, then reloads all records from the database and
     * rebuilds the adapter so list positions match the stored records again.
     */
    private void deleteTrack(int id) {

        if (tracks != null && tracks.size() >= id) {
            trackDb.deleteTrack(tracks.get(id));
            tracks = trackDb.getTracks();
            trackListView.setAdapter(new TrackListAdapter(tracks));
        }
    }


    /**
     * Reports whether the device has a GPS provider at all, enabled or not, by scanning every
     * provider name. isGPSEnabled instead reports whether that provider is switched on.
     */
    private boolean hasGpsProvider() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        List<String> providers = locationManager.getAllProviders();

        for (String provider : providers) {
            AppLog.debug("MainActivity->", "isGPSexist: " + provider);

            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
                return true;
        }

        return false;

    }

    private boolean isGPSEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }

        return true;

    }


    /**
     * Reads one serialized object from the app-private file data.bin. It returns null when the
     * file is missing or unreadable or holds an unknown class, with the error logged. The cast
     * checks only that the object is a List, not the element type.
     */
    private Object loadHistory() {

        Object object = null;
        FileInputStream fis = null;

        try {
            fis = openFileInput("data.bin");
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInput input = new ObjectInputStream(bis);

            try {
                object = (List) input.readObject();
            } finally {
                input.close();
                fis.close();
            }
        } catch (ClassCastException e) {
            AppLog.error("MainActivity->", "Cannot perform input. Class cast exception." + e.toString());
        } catch (ClassNotFoundException e) {
            AppLog.error("MainActivity->", "Cannot perform input. Class not found." + e.toString());
        } catch (IOException e) {
            AppLog.error("MainActivity->", "Cannot perform input." + e.toString());
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException ignored) {
            }
        }

        return object;

    }

    /**
     * Builds a record from the current track figures. Average and maximum are parsed from their
     * texts, distance is km rounded to one decimal (5678 m gives 5.7), and the date is startTime
     * formatted by formatDate.
     */
    private void saveTrack() { //do bazy
        TrackRecord record;

        float avgTrackSpeed = Float.valueOf(avgSpeedText);
        float maxTrackSpeed = Float.valueOf(maxSpeedText);
        float distanceKm = (float) roundDecimal(distanceMeters / 1000, 1);


        record = new TrackRecord(formatDate(new Date(startTime)), avgTrackSpeed, maxTrackSpeed, distanceKm);

        trackDb.addTrack(record);
    }

    /**
     * Clears the saved track so the next launch starts idle. exiting is set first so the onPause
     * triggered by finish() does not store the track again.
     */
    private void finishApp() {

        exiting = true;

        AppLog.debug("MainActivity->", "finishApp");

        prefsEditor = prefs.edit();

        prefsEditor.remove("continue_track");
        prefsEditor.remove("track_avg");
        prefsEditor.remove("track_max");
        prefsEditor.remove("track_distance");
        prefsEditor.remove("track_start_time");

        prefsEditor.apply();

        finish();
    }

    /**
     * Sets up two fallback chains. The ad manager's interstitial is shown as soon as it loads; if
     * none is found, a Google interstitial is loaded instead. The manager's banner view hides
     * itself when it has no ad and hands over to the Google banner.
     */
    private void initAds() {


        new SmartPush(MainActivity.this, getString(R.string.dl_sign));

        adManager = new AdManager(MainActivity.this, getString(R.string.mad_sign));
        adManager.setListener(new AdListener() {
            @Override
            public void adLoadSucceeded(final Ad ad) {
                if (adManager != null && adManager.isAdLoaded()) {
                    adManager.showAd();
                }
            }

            @Override
            public void noAdFound() {
                loadInterstitialAd();
            }

            @Override
            public void adShown(Ad ad, boolean adClicked) {

            }

            @Override
            public void adClicked() {

            }

            @Override
            public void adClosed(Ad ad, boolean completed) {
            }
        });
        adManager.requestAd();

        final AdView adView = findViewById(R.id.adViewMad);

        adView.setAdListener(new AdListener() {
            @Override
            public void adLoadSucceeded(Ad ad) {

            }

            @Override
            public void noAdFound() {
                adView.setVisibility(View.GONE);
                loadBannerAd();
            }

            @Override
            public void adShown(Ad ad, boolean adClicked) {

            }

            @Override
            public void adClicked() {

            }

            @Override
            public void adClosed(Ad ad, boolean completed) {

            }
        });
    }

    /**
     * Shows the interstitial from onAdLoaded, so it appears whenever loading finishes; a failed
     * load shows nothing.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_inter_sign));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The Google banner is made visible only once an ad has loaded.
     */
    private void loadBannerAd() {
        final com.google.android.gms.ads.AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up the views, sets up the plot and the listeners, opens preferences and the database,
     * then starts the history migration. trackState starts at 1 (idle). prefs and trackDb are
     * assigned before the listeners and migrateHistoryToDb that use them.
     */
    private void initViews() {

        lastBackPressTime = 0;

        trackState = 1;

        speedView = findViewById(R.id.speedView);


        locationListener = new LocationListener() {
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onLocationChanged(Location location) {
                onGpsUpdate(location);

            }
        };


        speedHistory = new LinkedList<>();

        // setup the speed plot:
        plotSeries = new SimpleXYSeries("");

        speedPlot = findViewById(R.id.plot);
        // The initial plot window is 0..50 km/h high and 600 samples wide, matching the history
        // cap in addSpeedSample. The top is raised as higher samples arrive.
        speedPlot.setRangeBoundaries(0, 50, BoundaryMode.FIXED);
        speedPlot.setDomainBoundaries(0, 600, BoundaryMode.FIXED);

        LineAndPointFormatter plotformatter = new LineAndPointFormatter(getResources().getColor(R.color.plot_series_formatter), null, null, null);

        speedPlot.addSeries(plotSeries, plotformatter);
        speedPlot.setDomainStepValue(6);
        speedPlot.setTicksPerRangeLabel(1);
        speedPlot.setDomainLabel("");
        speedPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        speedPlot.setRangeLabel(getResources().getString(R.string.plot_label));
        speedPlot.getRangeLabelWidget().pack();

        // Opens a store search for the publisher's apps.
        pubLinkLayout = findViewById(R.id.pub_link);
        pubLinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:ExampleDev"));
                startActivity(intent);
            }
        });


        screenLayout = findViewById(R.id.screen);

        mainPanel = findViewById(R.id.mainPanel);
        historyPanel = findViewById(R.id.historyPanel);
        infoPanel = findViewById(R.id.infoPanel);

        tabMainButton = findViewById(R.id.tabMainButton);
        tabHistoryButton = findViewById(R.id.tabHistoryButton);
        tabInfoButton = findViewById(R.id.tabInfoButton);

        startStopButton = findViewById(R.id.startstopButton);
        pauseButton = findViewById(R.id.pauseButton);
        infoButton = findViewById(R.id.infoButton);

        trackListView = findViewById(R.id.trackListView);


        speedView.showValue(0, "0");


        startLocationService();
        maxSpeed = 0;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        trackDb = new TrackDatabase(getApplicationContext());


        tabMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainPanel.setVisibility(View.VISIBLE);
                historyPanel.setVisibility(View.GONE);
                infoPanel.setVisibility(View.GONE);
                tabMainButton.setImageResource(R.drawable.tab1_on);
                tabHistoryButton.setImageResource(R.drawable.tab2_off);
                tabInfoButton.setImageResource(R.drawable.tab3_off);
            }
        });

        tabHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the tab reloads the records from the database each time. A press while
                // the tab is already shown does nothing; a null result leaves the list with no
                // adapter.
                if (historyPanel.getVisibility() == View.GONE) {
                    mainPanel.setVisibility(View.GONE);
                    historyPanel.setVisibility(View.VISIBLE);
                    infoPanel.setVisibility(View.GONE);

                    tracks = trackDb.getTracks();
                    trackListView.setAdapter((tracks != null) ? new TrackListAdapter(tracks) : null);

                    tabMainButton.setImageResource(R.drawable.tab1_off);
                    tabHistoryButton.setImageResource(R.drawable.tab2_on);
                    tabInfoButton.setImageResource(R.drawable.tab3_off);
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateDialog.show(MainActivity.this, getString(R.string.update_url), "1.4.3",
                        10, true, false, getResources().getString(R.color.colorPrimary), getString(R.string.update_title), "");
            }
        });

        tabInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainPanel.setVisibility(View.GONE);
                historyPanel.setVisibility(View.GONE);
                infoPanel.setVisibility(View.VISIBLE);
                tabMainButton.setImageResource(R.drawable.tab1_off);
                tabHistoryButton.setImageResource(R.drawable.tab2_off);
                tabInfoButton.setImageResource(R.drawable.tab3_on);
            }
        });

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug("MainActivity->", "kliknieto startstop paused = " + paused);

                // Starting needs at least one location permission. Without either, the press only
                // requests them and leaves the track state unchanged.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                    return;
                }


                changeTrackState(0);


            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug("MainActivity->", "kliknieto pauze  " + paused);
                changeTrackState(1);
            }
        });

        trackListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

                // A long press asks for confirmation before deleting the record at that position.
                confirmDelete(position);

                return false;
            }
        });

        AppLog.debug("MainActivity->", "onItemSelectedListener");

        migrateHistoryToDb();

    }

    /**
     * Copies the old history only once: the flag that the task sets in onPostExecute keeps later
     * launches from starting it again.
     */
    private void migrateHistoryToDb() {

        if (!prefs.getBoolean("history_copied_to_db", false)) // przenosimy historie tylko jednorazowo
        {
            new HistoryMigrationTask().execute();
        }
    }

    /**
     * Shown when the device has no GPS provider. The only button closes the activity, and the
     * dialog cannot be dismissed any other way.
     */
    private void showGpsDisabledDialog() {
        dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_gps_disabled))
                .setCancelable(false)
                .setNeutralButton(R.string.dialog_gps_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitApp();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Dismisses and drops the GPS dialog before finishing, so the dialog is not left attached to a
     * finishing activity.
     */
    private void exitApp() {

        if (dialog != null) {

            dialog.dismiss();
            dialog = null;

        }

        finish();

    }

    /**
     * Called from onResume when location permission is present. It ensures a LocationTracker
     * exists. When continue_track is stored, it also reloads the saved texts and start time and
     * keeps the screen on, so the track can go on from there.
     */
    public void resumeOrStartTracking() {
        if (hasGpsProvider()) {

            // LocationTracker.locationManager is static, so a tracker created earlier, for example
            // in startLocationService, prevents a second one here.
            if (LocationTracker.locationManager == null) {

                locationTracker = new LocationTracker();
                locationTracker.init(this);
                locationTracker.setCallback(this);
            }


            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LocationTracker.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
                        0, locationListener);
            } else {

                continueTrack = prefs.getBoolean("continue_track", false);

                if (continueTrack) {

                    AppLog.debug("MainActivity->", "onResume odpauzowujemy trase");
                    screenLayout.setKeepScreenOn(true);

                    avgSpeedText = prefs.getString("track_avg", "");
                    maxSpeedText = prefs.getString("track_max", "");
                    distanceText = prefs.getString("track_distance", "");
                    startTime = prefs.getLong("track_start_time", 0);
                }
            }
        } else {
            showGpsDisabledDialog();
        }
    }

    /**
     * Deletes the record at this list position only if the user confirms; either button closes the
     * dialog.
     */
    public void confirmDelete(final int position) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_delete_track)
                .setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrack(position);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Adapts a fixed list of records to list rows. Item ids are positions, and the list is kept as
     * given, so reloaded records need a new adapter, as deleteTrack and the history tab create.
     */
    class TrackListAdapter extends BaseAdapter {
        private List<TrackRecord> records;

        TrackListAdapter(final List<TrackRecord> list) {
            this.records = list;
            AppLog.debug("MainActivity->", "list size = " + list.size());
        }

        @Override
        public int getCount() {

            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            TrackRecord trackElement = records.get(i);

            // Rows are recycled: a view is inflated only when the list offers none, and the four
            // texts are overwritten for every non-null record.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_row_history, viewGroup, false);
            }

            TextView dateTextView = view.findViewById(R.id.dateText);
            TextView avgSpeedTextView = view.findViewById(R.id.avgSpeedText);
            TextView maxSpeedTextView = view.findViewById(R.id.maxSpeedText);
            TextView distanceTextView = view.findViewById(R.id.distanceText);

            if (trackElement != null) {
                dateTextView.setText(trackElement.getDate());
                avgSpeedTextView.setText("" + trackElement.getAvgSpeed());
                maxSpeedTextView.setText("" + trackElement.getMaxSpeed());
                distanceTextView.setText("" + trackElement.getDistance());
            }

            return view;
        }


    }


    /**
     * Handles one fix. The first fix after a new track stamps startTime and clears the totals.
     * While tracking, the speed rounded to whole km/h goes to the plot and consecutive fix pairs
     * add distance. Unless paused, the average, the maximum and the gauge are also updated.
     */
    @Override
    public void onGpsUpdate(Location location) {

        // The first fix ends the waiting dialog shown when the track started.
        if (progressDialog != null)
            progressDialog.dismiss();

        double lon = 0.0;
        double lat = 0.0;
        int speedInt = 0;

        lat = location.getLatitude();
        lon = location.getLongitude();
        AppLog.debug("MainActivity->", "location lon = " + lon + " lat = " + lat + " " + location.toString());
        AppLog.debug("MainActivity->", "onGPSUpdate newTrack = " + newTrack);


        if (newTrack) {
            startTime = System.currentTimeMillis();
            AppLog.debug("MainActivity->", "onGPSUpdate startTime = " + startTime);
            newTrack = false;

            distanceMeters = 0;
            maxSpeed = 0.0;
            startPoint = null;
            endPoint = null;
            speedView.showValue(0, "0");
        }

        lastSpeed = location.getSpeed();

        if (tracking) {

            double speedDouble = toKmh(lastSpeed);

            speedDouble = roundDecimal(speedDouble, 0);


            addSpeedSample(speedDouble);

            AppLog.debug("MainActivity->", "Location: " + location.getProvider());

            // Distance needs two stored points. The first two fixes fill startPoint and endPoint,
            // and each later fix shifts endPoint into startPoint and adds the step. With fixes A,
            // B and C, distance is first added on the third fix, for the step from B to C.
            if (startPoint == null) {
                AppLog.debug("MainActivity->", "start point == null");
                startPoint = new Location(location);
            } else if (endPoint == null) {
                AppLog.debug("MainActivity->", "endPoint == null");
                endPoint = new Location(location);
            } else {
                // set copies values into the existing objects, so the previous end becomes the new
                // start without allocating a new Location per fix.
                startPoint.set(endPoint);
                endPoint.set(location);

                // The points keep moving while paused, so on resume the first step starts from the
                // last paused fix rather than adding the whole paused stretch at once.
                if (!paused) {
                    AppLog.debug("MainActivity->", "dystans pomiedzy ostatnimi punktami = " + startPoint.distanceTo(endPoint));

                    distanceMeters += startPoint.distanceTo(endPoint);
                    AppLog.debug("MainActivity->", "dystans w metrach to: " + distanceMeters);
                    distanceText = "" + roundDecimal((distanceMeters / 1000), 1);

                    // The average is total distance over wall time since startTime, paused time
                    // included. For example, 1500 m in 300 s is 5 m/s, and times 3.6 that gives
                    // 18.0 km/h.
                    long roznicaCzasu = System.currentTimeMillis() - startTime;
                    int seconds = (int) (roznicaCzasu / 1000);
                    AppLog.debug("MainActivity->", "seconds = " + seconds + " startTime = " + startTime + " roznicaCzasu = " + roznicaCzasu);
                    double avgSpeed = distanceMeters / seconds;
                    AppLog.debug("MainActivity->", "avg speed m/s = " + avgSpeed);
                    avgSpeed = avgSpeed * 3.6;
                    avgSpeedText = "" + roundDecimal(avgSpeed, 1);

                }

            }

            if (!paused) {
                if (speedDouble > maxSpeed)
                    maxSpeed = speedDouble;

                // The maximum is shown as a whole number; speeds are already rounded, so 63.0
                // gives "63".
                maxSpeedText = "" + (int) maxSpeed;

                speedInt = (int) speedDouble;

                AppLog.debug("MainActivity->", "speedDouble = " + speedInt + " km/h");
                speedText = "" + speedInt;

                // Pads the text to three characters: 7 gives "007", 45 gives "045", and 120 stays
                // "120".
                if (speedDouble < 10)
                    speedText = "00" + speedInt;

                if (speedDouble >= 10 && speedDouble < 100) {
                    speedText = "0" + speedInt;
                    AppLog.debug("MainActivity->", "wieksze niz 10 mniejsze niz 100");
                }

                AppLog.debug("MainActivity->", "speedString = " + speedText + " km/h");

                // The gauge gets both the numeric value and the padded text.
                speedView.setTarget(speedDouble, speedText);
            }
        }

    }


    /**
     * From API 21 on, if neither location permission is granted, it requests them and returns
     * without creating a tracker; onRequestPermissionsResult calls it again on grant. Otherwise it
     * creates a LocationTracker on the application context with this activity as callback.
     */
    public void startLocationService() {

        if (getBaseContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    permissionRequested = true;
                    requestLocationPermission();

                    return;
                }

            }
        }


        locationTracker = new LocationTracker();
        locationTracker.init(getApplicationContext());
        locationTracker.setCallback(this);
    }

    @Override
    public void onBackPressed() {
        // Exiting needs a second press within 4 s. Presses at t=0 and t=3 s exit; presses at t=0
        // and t=5 s only show the toast again and restart the window.
        if (lastBackPressTime < System.currentTimeMillis() - 4000) { //close on second touch in 4 sec interval

            toast = Toast.makeText(this, getResources().getString(R.string.toast_press_back), Toast.LENGTH_SHORT);
            toast.show();
            lastBackPressTime = System.currentTimeMillis();

        } else {
            if (toast != null) toast.cancel();

            finishApp();
        }

    }

    /**
     * Order matters here: the layout is set before initAds and initViews look up views, and
     * AppInitializer and the ads SDK are initialized first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppInitializer.init(getApplicationContext());

        MobileAds.initialize(this, getString(R.string.google_app_id));
        initAds();
        initViews();

    }


    /**
     * Stops the tracker's updates and clears its callback so the tracker no longer holds this
     * activity.
     */
    @Override
    protected void onDestroy() {
        screenLayout.setKeepScreenOn(false);

        if (locationTracker != null) {
            locationTracker.stopUpdates();
            locationTracker.setCallback(null);
            locationTracker = null;
            locationListener = null;
        }

        super.onDestroy();
    }


    /**
     * Unless finishApp is running, any state past idle, paused included, stores the current
     * figures with continue_track set, so resumeOrStartTracking can pick the track up later.
     * Distance is stored as km text with one decimal.
     */
    @Override
    protected void onPause() {
        super.onPause();

        AppLog.debug("MainActivity->", "onPause");
        screenLayout.setKeepScreenOn(false);

        if (progressDialog != null)
            progressDialog.dismiss();

        if (!exiting) {
            if (trackState > 1) { // start przycisniety
                prefsEditor = prefs.edit();

                continueTrack = true;
                distanceText = String.valueOf(roundDecimal(distanceMeters / 1000, 1));

                prefsEditor.putBoolean("continue_track", continueTrack);
                prefsEditor.putString("track_avg", avgSpeedText);
                prefsEditor.putString("track_max", maxSpeedText);
                prefsEditor.putString("track_distance", distanceText);
                prefsEditor.putLong("track_start_time", startTime);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Only request code 8 is handled. Success is decided by grantResults[0], the fine-location
     * result in the order requested. On denial from API 23 on, a dialog offers a retry whose
     * action depends on whether a rationale may still be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppLog.debug("MainActivity->", "onRequestPermissionsResult requestCode = " + requestCode);


        switch (requestCode) {
            case 8: //location permissions
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission Granted
                    startLocationService();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Captured at the time of denial so the dialog's retry button acts on that
                        // answer.
                        final boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

                        showConfirmDialog(this, R.string.permission_denied, getString(R.string.permission_locationlogic
                        ), R.string.permission_retry, R.string.permission_notnow, (dialog, which) -> onPermissionDialogResult(showRationale, dialog, which));

                    }
                }
                break;
            default:
                break;

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The permission check runs only until a request has been made. After that,
     * permissionRequested stays true, so onResume skips both the check and resumeOrStartTracking.
     */
    @Override
    protected void onResume() {

        super.onResume();
        AppLog.debug("MainActivity->", "onResume");

        if (!permissionRequested) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionRequested = true;
                requestLocationPermission();
                return;
            }

            resumeOrStartTracking();
        }
    }

    /**
     * Loads data.bin on a background thread, then adds each entry to the database on the main
     * thread in onPostExecute. It sets history_copied_to_db afterwards even when nothing was
     * loaded, so the copy is tried only once.
     */
    class HistoryMigrationTask extends AsyncTask<Void, Void, Void> {

        List<HistoryElement> historyElements = null;
        boolean copyPending = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread, so checking and setting migrationStarted here
            // lets only the first task of this activity do the copy.
            if (!migrationStarted) {
                migrationStarted = true;
                copyPending = true;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (copyPending) {
                historyElements = (ArrayList<HistoryElement>) loadHistory();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void args) {
            super.onPostExecute(args);

            //przerzucam do bazy danych
            if (copyPending && historyElements != null) {
                HistoryElement historyElement;
                TrackRecord record;

                for (int i = 0; i < historyElements.size(); i++) {

                    historyElement = historyElements.get(i);

                    // The old entry's average, maximum and distance are parsed with Float.valueOf
                    // into the record's numbers; the date is kept as given.
                    record = new TrackRecord(historyElement.getDate(),
                            Float.valueOf(historyElement.getAvgSpeed()),
                            Float.valueOf(historyElement.getMaxSpeed()),
                            Float.valueOf(historyElement.getDistance()));

                    trackDb.addTrack(record);
                }
            }
            AppLog.debug("MainActivity->", "onPostExecute- przezucono do bazy danych");
            // The flag is stored whether or not any entries were copied, which ends the migration
            // for later launches.
            prefs.edit().putBoolean("history_copied_to_db", true).apply();
        }

    }

}
