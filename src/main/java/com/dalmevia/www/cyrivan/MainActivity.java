/*
 * Drives a polar-finder screen: it gets a location from a listener, counts seconds on a timer, and
 * on each tick turns the time and longitude into a Polaris hour angle that it hands to a grid view
 * to redraw. onCreate checks the location permission, and onResume loads saved state, shows the
 * license or About dialog, and starts the search, which starts the timer. The timer posts
 * updateActivity to the main thread about once a second, and updateActivityText moves the search
 * from searching to found to locked, falling back to the network provider when needed. onPause,
 * onStop and onDestroy stop the timer, drop the listener and save state to shared preferences, so
 * the next launch can decide whether to reset the search. Most fields are static, so they outlive
 * an activity instance within the same process.
 */
package com.dalmevia.www.cyrivan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import cyrivan.AstroTime;
import cyrivan.GridImage;
import cyrivan.gpsListener;

// This is the main cyrivan activity program for android.
public class MainActivity extends AppCompatActivity
{
    /**
     * Fetched again on every tick; nightModeActiveBox is set only in initApp, so updateActivity
     * depends on initApp having run first.
     */
    CheckBox polarFinderView;
    CheckBox nightModeActiveBox;
    /**
     * Recomputed on every tick from the current time and longitude; the three values chain into
     * one another.
     */
    private static double j2000day;
    private static double locSiderealAng;
    private static double polarisHA;

    /**
     * Compared with timerSeconds: after 30 counted seconds with no fix, updateActivityText
     * registers the network provider.
     */
    private static int GPS_TIMEOUT = 30; // Number of seconds to attempt GPS search.
    /**
     * The lock is declared once timerSeconds - foundGPSseconds > 20. If the last tick without a
     * fix is 12, the lock comes at tick 33 or later.
     */
    private static int GPS_STABLE = 20; // Number of seconds with a stable GPS signal to declare that we are locked onto GPS satellites.
    /**
     * Decimal degrees, formatted by parseAngle; saved as float, so a reloaded value keeps only
     * about 7 significant digits.
     */
    private static double longitude = 0.0;
    private static double latitude = 0.0;

    /**
     * Advances once per tick only while unlocked and a listener exists; it also drives the mm:ss
     * counter and the About-dialog timeout.
     */
    private static int timerSeconds = 0;
    private static int foundGPSseconds = 0; // Time in seconds when GPS was first detected.
    private static String USER_PREFS_NAME = "PolarisUserPrefs";
    private static boolean gpsEnabled = false;
    private static boolean networkProviderEnabled = false;
    private static boolean locationEnabled = false;
    private static boolean gpsFound = false;
    /**
     * Once true, the counter freezes and is blanked, position copying stops, and location updates
     * are removed.
     */
    private static boolean gpsLockedIn = false;
    /**
     * Not persisted, so each process starts with the network fallback still available.
     */
    private static boolean gpsSearchTimedOut = false;
    private static boolean polarFinderChecked = true;
    private static boolean nightModeActive = true;
    /**
     * Both request codes are handled identically in onRequestPermissionsResult.
     */
    private static final int CYRIVAN_PERMISSIONS_LOCATION_REQUEST = 588;
    private static final int CYRIVAN_PERMISSIONS_GPS_REQUEST = 829;
    private static boolean configChanging = false;
    private static boolean licenseAccepted = false;
    private static boolean restartAfterLicenseAccept = false;
    private static boolean gpsHasPermission = false;
    /**
     * True from onCreate until the first startGPSsearch, so a fresh instance resets the search
     * once and shows the About dialog.
     */
    private static boolean ranCreate = false;
    /**
     * Current-run exit flags, written to preferences; the lastExit_ pair holds the values read
     * back on the next onResume.
     */
    private static boolean exitedByBackButton = false;
    private static boolean configChangeOnLastExit = false;
    private static boolean lastExit_fromBackButton = false;
    private static boolean lastExit_fromConfigChange = false;
    /**
     * Makes the automatic About-dialog dismissal happen only once per created instance.
     */
    private static boolean killedAboutDialog = false;

    /**
     * The version the license was last accepted for, compared with R.string.version on load.
     */
    private static String version;
    /**
     * Non-null while the About dialog is open, so the timer can dismiss it; the OK button clears
     * it.
     */
    private Dialog aboutBoxDlg;


    /**
     * Built during construction on the main thread, so the Runnables it receives run there, which
     * view updates require; Timer tasks run on their own thread.
     */
    final Handler timerHandler = new Handler();
    Timer timer;
    TimerTask timerTask;

    private static Toast toast; // Pop up messaging box
    /**
     * Static; null means no search is registered. startGPSsearch creates one only when this is
     * null, and onPause sets it back to null.
     */
    private static gpsListener gpsLocListener;
    private static LocationManager locationManager;

    AstroTime astro = new AstroTime();
    GregorianCalendar tm = new GregorianCalendar();

    private static String counterStr;
    /**
     * Left unchanged on ticks where no branch of updateActivityText assigns it, so the previous
     * status text stays on screen.
     */
    private static String gpsStatusStr;
    private static String longitudeStr;
    private static String latitudeStr;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These statics can still hold values from an earlier instance in the same process, so
        // they are reset before anything else runs.
        ranCreate = true;
        exitedByBackButton = false;
        configChangeOnLastExit = false;
        killedAboutDialog = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Check (and request) permission to access GPS location provider.
        gpsHasPermission = checkGPSPermissions();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        TextView textGPSstatus = findViewById(R.id.textViewGPSstatus);

        // Must run first, since the dialog choice and the search reset both read the restored
        // lastExit flags and licenseAccepted.
        getCyriVanConfiguration();

        if (gpsHasPermission == true)
        {
            if (licenseAccepted == false)
            {
                showLicenseDialog();
            } else
            {
                // If app was not destroyed due to a configuration change or returning from back button,
                // or it is brand new, show the About dialog.
                if ((lastExit_fromConfigChange == false) && ((lastExit_fromBackButton == true) || (ranCreate == true)))
                {
                    showAboutDialog(); // Display About dialog box on creation.
                }
            }

            if (licenseAccepted == false)
            {
                gpsStatusStr = getString(R.string.license_not_accepted);
                textGPSstatus.setText(gpsStatusStr);
            }
        }

        // Start GPS location service, if it has permission and license accepted.
        if ((gpsHasPermission == true) && (licenseAccepted == true))
        {
            // Returns at once if a listener is already registered.
            startGPSsearch();
        } else
        {
            gpsStatusStr = getString(R.string.locationDisabled);
            textGPSstatus.setText(gpsStatusStr);
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Saved by the saveStateForReuse calls in onPause and onStop, so the next launch treats
        // this as a fresh start and resets the search.
        exitedByBackButton = true;
        if (gpsLocListener != null)
        {
            gpsLocListener.resetGPS();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancelling the timer stops further ticks while the activity is not in the foreground.
        stoptimertask();

        if (gpsHasPermission == true)
        {
            if ((gpsLocListener != null) && (locationManager != null) && (locationEnabled == true))
            {
                locationManager.removeUpdates(gpsLocListener);
            }
        }
        if (gpsLocListener != null)
        {
            // Clearing the listener lets the next onResume's startGPSsearch create and register a
            // new one.
            gpsLocListener = null;
        }

        // State is saved in onPause, onStop and onDestroy, and the last write wins; only the
        // onDestroy write can carry the config-change flag.
        saveStateForReuse();

    }


    @Override
    public void onStop()
    {
        super.onStop();
        saveStateForReuse();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A bitmask of the configuration changes causing this destroy; rotation, for example, sets
        // the CONFIG_ORIENTATION bit, and any listed bit marks the exit as a config change.
        int changing = getChangingConfigurations();

        if (((changing & ActivityInfo.CONFIG_ORIENTATION) > 0) || ((changing & ActivityInfo.CONFIG_SCREEN_LAYOUT) > 0) || ((changing & ActivityInfo.CONFIG_SCREEN_SIZE) > 0) ||
                ((changing & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) > 0) || ((changing & ActivityInfo.CONFIG_KEYBOARD) > 0)
                || ((changing & ActivityInfo.CONFIG_UI_MODE) > 0))
        {
            configChangeOnLastExit = true;
        }

        // Runs after the flag is set, so the flag reaches preferences for the next onResume.
        saveStateForReuse();
    }


    // Get the last GPS position from the user preferences file.
    private void getCyriVanConfiguration()
    {
        final String DEFAULT_VERSION_ID = "0.0.0";
        SharedPreferences userPrefs = getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);

        lastExit_fromBackButton = userPrefs.getBoolean("exited_by_back_button", false); // Was back button touched on last exit?
        lastExit_fromConfigChange = userPrefs.getBoolean("exited_with_config_change", false);

        timerSeconds = userPrefs.getInt("timer_seconds", 0);
        foundGPSseconds = userPrefs.getInt("foundGPS_seconds", 0);
        // Unlike the other flags this defaults to true, but startGPSsearch clears it again on a
        // fresh or back-button start.
        gpsFound = userPrefs.getBoolean("gps_found", true);
        gpsLockedIn = userPrefs.getBoolean("gps_locked", false);
        polarFinderChecked = userPrefs.getBoolean("polar_finder_checked", true);
        // Stored as float and widened to double here.
        longitude = userPrefs.getFloat("gps_longitude", 0.0F);
        latitude = userPrefs.getFloat("gps_latitude", 0.0F);
        version = userPrefs.getString("app_version", DEFAULT_VERSION_ID);
        licenseAccepted = userPrefs.getBoolean("licenseAccepted", false);

        // The stored version is written only after acceptance, so any difference from
        // R.string.version forces the license to be accepted again.
        if (version.equals(getString(R.string.version)) == false) // Version changed
        {
            licenseAccepted = false;
        }

    }


    // Save the GPS lock state, location, and timer states in case the user stops and restarts the app.
    private void saveStateForReuse()
    {
        SharedPreferences userPrefs = getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor savedPrefs = userPrefs.edit();

        savedPrefs.putBoolean("licenseAccepted", licenseAccepted);
        if (licenseAccepted == true)
        {
            // While the license is not accepted, the previously stored version is kept rather than
            // the current one.
            version = getString(R.string.version); // Remember the current version, if accepted.
        }
        savedPrefs.putString("app_version", version);

        savedPrefs.putBoolean("exited_by_back_button", exitedByBackButton);
        savedPrefs.putBoolean("exited_with_config_change", configChangeOnLastExit);
        savedPrefs.putInt("timer_seconds", timerSeconds);
        savedPrefs.putInt("foundGPS_seconds", foundGPSseconds);
        savedPrefs.putBoolean("gps_found", gpsFound);
        savedPrefs.putBoolean("gps_locked", gpsLockedIn);
        savedPrefs.putBoolean("polar_finder_checked", polarFinderChecked);
        // Narrowing to float matches the getFloat reads in getCyriVanConfiguration.
        savedPrefs.putFloat("gps_longitude", (float) longitude);
        savedPrefs.putFloat("gps_latitude", (float) latitude);

        // commit writes synchronously; its boolean result is not checked.
        savedPrefs.commit();
    }


    // Check if the gps location permission is granted.
    private boolean checkGPSPermissions()
    {
        boolean permissionsOK = true;
        int hasGPSPermissions;

        // Cleared here, so only startGPSsearch can set them, and only after permission is granted.
        gpsEnabled = false;
        networkProviderEnabled = false;
        locationEnabled = false;

        hasGPSPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasGPSPermissions != PackageManager.PERMISSION_GRANTED)
        {
            // Asynchronous; the user's answer arrives in onRequestPermissionsResult under
            // CYRIVAN_PERMISSIONS_GPS_REQUEST.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    CYRIVAN_PERMISSIONS_GPS_REQUEST);
            permissionsOK = false;
        }

        return permissionsOK;

    }


    private void startGPSsearch()
    {
        // Zero time and zero distance ask for updates as often as the provider delivers them.
        final int GPS_MIN_DELTA_TIME = 0; // Get continuous updates.
        final int GPS_MIN_DELTA_DIST = 0; // Get continuous updates.

        // The null check makes repeated onResume calls register only one listener.
        if ((gpsLocListener == null) && (gpsHasPermission == true))
        {
            gpsLocListener = new gpsListener(); // Create a GPS position listener.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // GPS is preferred; the network provider is only flagged here and registered later by
            // updateActivityText.
            if (gpsEnabled)
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        GPS_MIN_DELTA_TIME, GPS_MIN_DELTA_DIST, gpsLocListener);
                locationEnabled = true;
            } else if (networkProviderEnabled)
            {
                // With the GPS off, the next tick registers the network provider instead.
                locationEnabled = true;
            }

            // Check if the last exit was not from a configuration change. If so, then if it was from
            // the back button or a forced closure of the app (ranCreate == true), then reset the gps data and search.
            if (lastExit_fromConfigChange == false)
            {
                // After a back-button exit or a fresh process, everything is zeroed. After a
                // rotation the counters and any lock restored from preferences are kept.
                if ((lastExit_fromBackButton == true) || (ranCreate == true))
                {
                    longitude = 0.0;
                    latitude = 0.0;
                    timerSeconds = 0;
                    foundGPSseconds = 0;
                    gpsFound = false;
                    gpsLockedIn = false;
                    gpsSearchTimedOut = false;

                    gpsLocListener.resetGPS();
                }
            }

            // Cleared so later resumes of this same instance do not reset the search.
            ranCreate = false;
            initApp();
        }
    }


    // Initialize the timer and other components and variables.
    private void initApp()
    {
        polarFinderView = findViewById(R.id.checkBoxView);
        // Restores the polar-finder choice saved in preferences.
        polarFinderView.setChecked(polarFinderChecked); // Show the stored polar finder choice.
        nightModeActiveBox = findViewById(R.id.checkBoxNightMode);
        // Each call creates a new Timer; onPause's stoptimertask cancels it.
        startTimer();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Always true, so any denial ends in a dialog whose button exits the process.
        boolean closeApp = true;

        switch (requestCode)
        {
            case CYRIVAN_PERMISSIONS_LOCATION_REQUEST:
            {
                // The grant array is empty when the request is interrupted, so it is checked
                // before indexing.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        gpsHasPermission = true;
                    }
                }
                break;
            }

            case CYRIVAN_PERMISSIONS_GPS_REQUEST:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        gpsHasPermission = true;
                    }
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Also reached by the default branch, which shows the same dialog if permission was never
        // granted.
        if (gpsHasPermission == false)
        {
            showErrorDialog(getString(R.string.NoPermissionMsg), closeApp);
        }
    }


    // Called by the timer task's run method.
    public void updateActivity()
    {
        final int WAIT_FOR_ABOUT_BOX = 3; // Wait 3 seconds for the About dialog to be seen.

        if (killedAboutDialog == false)
        {
            // timerSeconds is restored from preferences, so after a rotation with the counter
            // already past 3 the dialog is dismissed on the first tick.
            if (timerSeconds >= WAIT_FOR_ABOUT_BOX)
            {
                killAboutDialog();
                // Set even if no About dialog was shown, such as when the license dialog appeared
                // instead.
                killedAboutDialog = true;
            }
        }

        if (gpsHasPermission == true)
        {
            if (MainActivity.gpsLocListener != null)
            {
                // Position is copied only until the lock, so the displayed and saved position
                // stays frozen at the locked fix.
                if (gpsLockedIn == false)
                {
                    timerSeconds++;
                    longitude = gpsListener.getLongitude();
                    latitude = gpsListener.getLatitude();
                }

                if (MainActivity.gpsLocListener.gpsFound() == false)
                {
                    // Follows timerSeconds while there is no fix, then stops at the last second
                    // without one, which starts the GPS_STABLE window.
                    foundGPSseconds = timerSeconds; // Keep track of when GPS position is found.
                }
            }
        }

        // Runs before the astronomy step, so the hour angle uses the longitude copied on this
        // tick; that longitude is 0.0 until a fix arrives.
        updateActivityText(); // Display other app data.

        j2000day = astro.getJ2000day(); // Julian days since Jan. 1, 2000
        // The local sidereal angle depends on the observer's longitude, and the Polaris hour angle
        // is derived from it.
        locSiderealAng = astro.getLocalSiderealTime(j2000day, longitude);
        polarisHA = astro.getPolarisHourAngle(locSiderealAng);

        GridImage polarGrid = findViewById(R.id.theGrid);
        polarFinderView = findViewById(R.id.checkBoxView);

        TextView longitudeText = findViewById(R.id.textViewLongitude);
        TextView latitudeText = findViewById(R.id.textViewLatitude);
        TextView countText = findViewById(R.id.textCount);
        TextView textGPSstatus = findViewById(R.id.textViewGPSstatus);
        TextView spacer = findViewById(R.id.textViewSpacer);
        TextView textCopyright = findViewById(R.id.textcopyright);


        // Copied into the static so saveStateForReuse persists the user's latest choice.
        if (polarFinderView.isChecked() == true)
        {
            polarFinderChecked = true;
        } else
        {
            polarFinderChecked = false;
        }

        if (nightModeActiveBox.isChecked() == true)
        {
            nightModeActive = true;
        } else
        {
            nightModeActive = false;
        }


        RelativeLayout lLayout;
        lLayout = findViewById(R.id.polaris_view_layout);
        ScrollView view = findViewById(R.id.polaris_scroll_view);

        if (nightModeActive == true)
        {
            lLayout.setBackgroundColor(Color.BLACK);
            polarFinderView.setTextColor(Color.WHITE);
            countText.setTextColor(Color.WHITE);
            textGPSstatus.setTextColor(Color.WHITE);
            longitudeText.setTextColor(Color.WHITE);
            latitudeText.setTextColor(Color.WHITE);
            textCopyright.setTextColor(Color.WHITE);
        } else
        {
            lLayout.setBackgroundColor(Color.WHITE);
            polarFinderView.setTextColor(Color.BLACK);
            countText.setTextColor(Color.BLACK);
            textGPSstatus.setTextColor(Color.BLACK);
            longitudeText.setTextColor(Color.BLACK);
            latitudeText.setTextColor(Color.BLACK);
            textCopyright.setTextColor(Color.BLACK);
        }

        // Read on every tick because the view's size is 0 until layout has run and may change with
        // orientation.
        int gridHt = polarGrid.getHeight();
        int gridWd = polarGrid.getWidth();
        GridImage.setGridDimensions(gridHt, gridWd);

        final float LINE_SPACING_RATIO = 0.026666F; // Ratio of spacer height to the larger grid side.

        int maxGridSide = Math.max(gridHt, gridWd);
        // A 600 by 450 grid gives 600 * 0.026666 = 15.9996, which the cast truncates to a height
        // of 15.
        spacer.setHeight((int) (maxGridSide * LINE_SPACING_RATIO));
        // gpsFound is passed so the grid can draw differently before and after a fix.
        GridImage.setPolarisPosition(polarisHA, polarFinderChecked, gpsFound);
        GridImage.setNightModeActive(nightModeActive);
        polarGrid.invalidate(); // Force redraw.

    }


    private void updateActivityText()
    {
        TextView longitudeText = findViewById(R.id.textViewLongitude);
        TextView latitudeText = findViewById(R.id.textViewLatitude);
        TextView countText = findViewById(R.id.textCount);
        TextView textGPSstatus = findViewById(R.id.textViewGPSstatus);


        longitudeStr = parseAngle(longitude);
        latitudeStr = parseAngle(latitude);

        if (gpsLockedIn == false)
        {
            // For 75 seconds this gives min 1 and sec 15, or "1:15"; 65 seconds gives "1:05"
            // through the zero padding below.
            int min = timerSeconds / 60;
            int sec = timerSeconds % 60;
            String ssec;
            if (sec < 10)
            {
                ssec = "0" + String.valueOf(sec);
            } else
            {
                ssec = String.valueOf(sec);
            }

            counterStr = String.valueOf(min) + ":" + ssec;
        } else
        {
            // The counter is blanked after the lock because timerSeconds stops advancing then.
            counterStr = "";
        }


        if ((locationEnabled == true) && (gpsHasPermission == true))
        {
            // gpsSearchTimedOut keeps the timeout branch from re-registering the network provider
            // on every tick after 30 s without a fix, and gpsLockedIn keeps the GPS-off branch from
            // registering it again after the lock has removed it.
            if (((gpsSearchTimedOut == false) && (gpsFound == false) && (timerSeconds >= GPS_TIMEOUT)) || ((gpsEnabled == false) && (gpsLockedIn == false)))
            {
                // Set before registering, so the timeout branch registers the network provider at
                // most once per process.
                gpsSearchTimedOut = true;
                if ((networkProviderEnabled == true) && (gpsHasPermission == true))
                {
                    // If the GPS fails, switch to an alternate means of getting location.
                    if ((gpsLocListener != null) && (locationManager != null))
                    {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, gpsLocListener);
                    }
                }
            }

        } else
        {
            // Shown when neither provider was enabled or permission is missing; the search blocks
            // below are then skipped.
            gpsStatusStr = getString(R.string.locationDisabled);
        }


        if ((gpsLocListener != null) && (locationManager != null) && (locationEnabled == true) && (gpsHasPermission == true))
        {
            // Once the position has been found for longer than GPS_STABLE seconds, declare the lock and stop location updates.
            if (((timerSeconds - foundGPSseconds) > GPS_STABLE) && (gpsLockedIn == false))
            {
                // If the listener has lost its fix, nothing is assigned and the previous status
                // text stays.
                if (gpsLocListener.gpsFound() == true)
                {
                    gpsStatusStr = getString(R.string.gpsLocked);
                    gpsLockedIn = true;
                    gpsFound = true;
                    // One listener serves both providers, so this removes GPS and network updates
                    // alike.
                    locationManager.removeUpdates(gpsLocListener);
                }
            } else
            {
                if (gpsLockedIn == false)
                {
                    if (gpsLocListener.gpsFound() == true)
                    {
                        gpsFound = true;
                        gpsStatusStr = getString(R.string.gpsFound);
                    } else
                    {
                        // A stable signal reported by the listener locks at once, without waiting
                        // out the GPS_STABLE window.
                        if (gpsLocListener.gpsSignalStable() == true)
                        {
                            gpsStatusStr = getString(R.string.gpsLocked);
                            gpsFound = true;
                            gpsLockedIn = true;
                            locationManager.removeUpdates(gpsLocListener);
                        } else
                        {
                            gpsStatusStr = getString(R.string.gpsSearching);
                        }
                    }
                } else
                {
                    gpsStatusStr = getString(R.string.gpsLocked);
                }
            }
        }

        countText.setText(counterStr);
        textGPSstatus.setText(gpsStatusStr);
        longitudeText.setText(longitudeStr);
        latitudeText.setText(latitudeStr);
    }


    public void showAboutDialog()
    {
        final Dialog aboutBox = new Dialog(this);

        aboutBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutBox.setContentView(R.layout.about_dialog);
        Button OKButton = aboutBox.findViewById(R.id.buttonOK);

        // Put a listener on the button.
        aboutBoxDlg = aboutBox;

        OKButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cleared so killAboutDialog does nothing after the user has already dismissed the
                // dialog.
                aboutBoxDlg = null;
                aboutBox.dismiss();
            }
        });

        aboutBox.show();

    }


    public void killAboutDialog() // Okay, maybe this isn't so polite.
    {
        // Does nothing when no About dialog was shown this run or its OK button cleared the field.
        if (aboutBoxDlg != null)
        {
            aboutBoxDlg.dismiss();
        }
    }


    public void showLicenseDialog()
    {
        final Dialog licensebox = new Dialog(this);

        licensebox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        licensebox.setContentView(R.layout.license_dialog);
        Button AcceptButton = licensebox.findViewById(R.id.buttonAccept);
        Button DeclineButton = licensebox.findViewById(R.id.buttonDecline);

        // Put a listener on the accept button.
        AcceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                licenseAccepted = true;
                // Zeroed so the saveStateForReuse calls triggered by finish() store a fresh
                // counter for the relaunched instance.
                timerSeconds = 0;
                foundGPSseconds = 0;

                licensebox.dismiss();

                // Need to restart the app to reset gps timeout, etc.
                Intent l_intent = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                l_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartAfterLicenseAccept = true;
                finish();
                startActivity(l_intent);

                initApp(); // Brutal.
            }
        });

        // Put a listener on the decline button.
        DeclineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ends the whole process with status 1 without finishing the activity.
                System.exit(1);
            }
        });

        licensebox.show();
    }


    public void showErrorDialog(String message, boolean closeApp)
    {

        final Dialog errBox = new Dialog(this);
        // A final copy for the click listener, which can only capture final locals.
        final boolean closeTheApp = closeApp;

        errBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errBox.setContentView(R.layout.error_dialog);
        TextView txvw = errBox.findViewById(R.id.textErrMessage);
        txvw.setText(message);

        Button OKButton = errBox.findViewById(R.id.buttonOK);
        if (closeTheApp == true)
        {
            // Relabels the button so the user sees that pressing it exits the app.
            OKButton.setText(R.string.closeApp);
        }

        // Put a listener on the button.
        OKButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (closeTheApp == true)
                {
                    // Exiting here means the dismiss below runs only for non-closing errors.
                    System.exit(1);
                }

                errBox.dismiss();
            }

        });

        errBox.show();
    }


    public void showGenericAlertDialog(String message)
    {

        AlertDialog msgBox;

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.appTitle);
        alertDialogBuilder.setMessage(message);
        msgBox = alertDialogBuilder.create();

        // A single neutral button that only dismisses the dialog.
        msgBox.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        msgBox.show();

    }


    // Used for the hour/minute/second counter.
    public void startTimer()
    {
        timer = new Timer();
        initializeTimerTask();
        // The first tick comes after 500 ms, then one every 1000 ms, on the Timer's own thread.
        timer.schedule(timerTask, 500, 1000); //1 seconds

    }


    public void stoptimertask()
    {
        //stop the timer, if it's not already null
        if (timer != null)
        {
            // A cancelled Timer cannot take new tasks, so the field is cleared and startTimer
            // builds a new one.
            timer.cancel();
            timer = null;
        }
    }


    public void initializeTimerTask()
    {
        timerTask = new TimerTask()
        {
            public void run()
            {
                // Posting through timerHandler moves updateActivity onto the main thread, where
                // views may be changed.
                timerHandler.post(new Runnable()
                {
                    public void run()
                    {
                        //Call every second or so.
                        updateActivity();
                    }
                });
            }
        };
    }


    //--------------------------------------------------------------------------
    // Return a string containing an angle in the format "DDD°  MM '  SS \"".
    //
    // INPUT:
    //           angle            Angle in decimal form.
    //
    // OUTPUT:
    //           angleString      Angle in degrees, minutes, and seconds.
    //--------------------------------------------------------------------------
    public String parseAngle(double angle)
    {

        String angleString;
        int min;
        int sec;
        int degrees;

        boolean signSet = false;

        // Works on the magnitude and adds the sign back, so -0.5 becomes "-0°  30 '  0 \"" even
        // though the degrees part is 0.
        if (angle < 0.0)
        {
            signSet = true;
            angle = Math.abs(angle);
        }

        // Each part is truncated, not rounded: -12.75 gives degrees 12, min (0.75 * 60) = 45 and
        // sec 0, or "-12°  45 '  0 \"".
        degrees = (int) angle;
        min = (int) ((angle - degrees) * 60.0);
        sec = (int) ((((angle - degrees) * 60.0) - min) * 60.0);

        if (signSet == true)
        {
            angleString = "-" + String.valueOf(degrees) + "°  ";
        } else
        {
            angleString = String.valueOf(degrees) + "°  ";
        }

        // Minutes and seconds are not zero-padded, unlike the counter text.
        angleString += String.valueOf(min) + " '  " + String.valueOf(sec) + " \"";

        return angleString;
    }

}
