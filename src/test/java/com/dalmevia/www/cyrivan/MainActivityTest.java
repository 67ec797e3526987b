/*
 * Tests MainActivity's launch, licence, permission, location search, display and saved-state
 * behaviour. Every activity goes through launch, which drives it to resumed, stops its timer,
 * records its controller for tearDown and makes it visible. After that only the test's calls to
 * updateActivity advance it, so one tick stands for one second: five ticks read "0:05". Location
 * fixes go through the shadow LocationManager, and the main looper is idled so the activity has
 * them before its next tick. Tests that need a finished start begin with startAccepted, and stored
 * values are checked through the "PolarisUserPrefs" preferences.
 */
package com.dalmevia.www.cyrivan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cyrivan.GridImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// MainActivity started from the manifest's launcher intent under Robolectric, the host standing in
// for the phone. The tests stop the activity's timer and call its tick, updateActivity, themselves.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The Robolectric application; permissions are granted or denied on it and preferences are
     * read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers in launch order, so lastStarted returns the newest and tearDown
     * reaches each one.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Set in setUp; provider switches, simulated fixes and checks on location requests all go
     * through its shadow.
     */
    private LocationManager locationManager;

    @Before
    public void setUp()
    {
        // Granted before any launch so the activity starts its search straight away; the
        // permission test denies it again before launching.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers start enabled; the GPS-off test disables the GPS provider itself before
        // startAccepted.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown()
    {
        // MainActivity keeps its state in static fields: each activity is ended as the system would.
        for (ActivityController<MainActivity> controller : started)
        {
            // close drives each activity through the rest of its lifecycle to destroyed, so its
            // lifecycle callbacks run before the next test.
            controller.close();
        }
    }

    private Intent launcherIntent()
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails here if the manifest's launcher entry names another class, rather than later in a
        // test on the wrong activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ActivityController<MainActivity> launch(Intent intent)
    {
        // postCreate gets a null bundle, so each launch is a fresh start with no saved instance
        // state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().postCreate(null).resume();
        // Stopped right after resume, so the activity's own timer cannot call updateActivity
        // alongside the tests' ticks and shift the counts they assert.
        controller.get().stoptimertask();
        started.add(controller);
        // The controller is recorded before visible() and returned after it, so the same
        // controller is both tracked and handed back.
        return controller.visible();
    }

    private ActivityController<MainActivity> lastStarted()
    {
        // Throws IndexOutOfBoundsException if nothing has been launched yet in the test.
        return started.get(started.size() - 1);
    }

    // Accepts the licence on a first start, as a user would, and follows the relaunch it asks for.
    private MainActivity startAccepted()
    {
        MainActivity first = launch(launcherIntent()).get();
        // The licence dialog is the latest dialog on a first start; clicking Accept finishes this
        // activity and starts the relaunch intent read below.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept).performClick();
        Intent relaunch = shadowOf(first).getNextStartedActivity();
        // At this point lastStarted is the first activity, which is closed before the relaunched
        // one is built.
        lastStarted().close();
        return launch(relaunch).get();
    }

    private void tick(MainActivity activity, int count)
    {
        // A count of zero calls nothing.
        for (int n = 0; n < count; n++)
        {
            activity.updateActivity();
        }
    }

    private void fix(double longitude, double latitude)
    {
        // Fixes default to the GPS provider; the GPS-off test passes the network provider
        // explicitly.
        fix(LocationManager.GPS_PROVIDER, longitude, latitude);
    }

    private void fix(String provider, double longitude, double latitude)
    {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper runs the listener callbacks for the simulated fix before the
        // caller's next tick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(MainActivity activity, int id)
    {
        // Only for views that are TextViews; any other id throws ClassCastException on the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs()
    {
        // The preference file where the tests find licenseAccepted, app_version, gps_locked,
        // gps_longitude, timer_seconds and exited_by_back_button.
        return app.getSharedPreferences("PolarisUserPrefs", Context.MODE_PRIVATE);
    }

    // The circles the grid draws: its outer and inner circle, then Polaris when it is drawn.
    private List<float[]> circles(MainActivity activity)
    {
        final List<float[]> drawn = new ArrayList<>();
        // The anonymous Canvas overrides only drawCircle and records x, y and radius in call
        // order, which is what lets tests use indexes 0, 1 and 2; other drawing calls fall through
        // to a plain Canvas with no bitmap.
        activity.findViewById(R.id.theGrid).draw(new Canvas()
        {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint)
            {
                drawn.add(new float[]{x, y, radius});
            }
        });
        return drawn;
    }

    @Test
    public void launchShowsTheMainScreenAndTheLicenceDialog()
    {
        // A first launch with no stored licence; both checkboxes begin checked.
        MainActivity activity = launch(launcherIntent()).get();

        assertTrue(activity.findViewById(R.id.theGrid) instanceof GridImage);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxView)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxNightMode)).isChecked());
        for (int id : new int[]{R.id.polaris_scroll_view, R.id.polaris_view_layout, R.id.textCount, R.id.textViewGPSstatus,
                R.id.textViewLongitude, R.id.textViewLatitude, R.id.textViewSpacer, R.id.textcopyright})
        {
            assertNotNull(activity.findViewById(id));
        }
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertNotNull(licence.findViewById(R.id.buttonAccept));
        assertNotNull(licence.findViewById(R.id.buttonDecline));
    }

    @Test
    public void withoutPermissionItIsAskedForAndARefusalShowsTheClosingError()
    {
        // Denied before launch, so the activity finds the permission missing and requests it
        // instead of searching.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch(launcherIntent()).get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(app.getString(R.string.locationDisabled), text(activity, R.id.textViewGPSstatus));

        // The user's refusal is simulated by feeding the recorded request code back with
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.NoPermissionMsg), ((TextView) error.findViewById(R.id.textErrMessage)).getText().toString());
        assertEquals(app.getString(R.string.closeApp), ((Button) error.findViewById(R.id.buttonOK)).getText().toString());
    }

    @Test
    public void acceptStoresTheLicenceAndRelaunchesAndANewVersionAsksAgain()
    {
        MainActivity activity = launch(launcherIntent()).get();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept).performClick();

        // Accepting finishes the activity and starts the launcher component again with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcherIntent().getComponent(), relaunch.getComponent());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        lastStarted().close();
        assertTrue(prefs().getBoolean("licenseAccepted", false));
        assertEquals(app.getString(R.string.version), prefs().getString("app_version", null));

        // With the stored version replaced by a different value, the next launch shows the licence
        // dialog again.
        prefs().edit().putString("app_version", "0.9.0").commit();
        launch(launcherIntent());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept));
    }

    @Test
    public void aboutBoxClosesOnOkOrAfterThreeSeconds()
    {
        // The activity relaunched after acceptance shows the about box.
        startAccepted();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.buttonOK).performClick();
        assertFalse(about.isShowing());

        lastStarted().close();
        // With the licence stored, a plain launch shows the about box directly; it stays through
        // three ticks and closes on the fourth.
        MainActivity activity = launch(launcherIntent()).get();
        about = ShadowDialog.getLatestDialog();
        tick(activity, 3);
        assertTrue(about.isShowing());
        tick(activity, 1);
        assertFalse(about.isShowing());
    }

    @Test
    public void gpsSearchCountsFindsLocksAndFallsBackToTheNetwork()
    {
        MainActivity activity = startAccepted();
        // The counter reads minutes and seconds, so five ticks show "0:05".
        tick(activity, 5);
        assertEquals("0:05", text(activity, R.id.textCount));
        assertEquals(app.getString(R.string.gpsSearching), text(activity, R.id.textViewGPSstatus));

        // After 29 ticks there is still no network request; the 30th tick registers one.
        tick(activity, 24);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        tick(activity, 1);
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        fix(-71.0589, 42.3601);
        // Twenty ticks after the fix show "found", and the twenty-first turns it into "locked".
        tick(activity, 20);
        assertEquals(app.getString(R.string.gpsFound), text(activity, R.id.textViewGPSstatus));
        tick(activity, 1);
        assertEquals(app.getString(R.string.gpsLocked), text(activity, R.id.textViewGPSstatus));
        tick(activity, 1); // The counter is written before the lock, so it empties on the next tick.
        assertEquals("", text(activity, R.id.textCount));
        // Once locked, updates from both providers have been removed.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void withTheGpsOffTheNetworkIsAskedAtOnceAndLeftAtTheLock()
    {
        // With GPS disabled before the start, the network provider is asked on the very first
        // tick, not after 30.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = startAccepted();
        tick(activity, 1);
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        fix(LocationManager.NETWORK_PROVIDER, -71.0589, 42.3601);
        // One tick plus 22 more after the network fix reach the lock, and the network request is
        // then removed.
        tick(activity, 22);
        assertEquals(app.getString(R.string.gpsLocked), text(activity, R.id.textViewGPSstatus));
        assertEquals("-71°  3 '  32 \"", text(activity, R.id.textViewLongitude));
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void positionIsShownInDegreesMinutesAndSeconds()
    {
        MainActivity activity = startAccepted();
        fix(-71.0589, 42.3601);
        tick(activity, 1);

        // Worked values: longitude 71.0589 gives 71°, 0.0589 × 60 = 3.534 gives 3', 0.534 × 60 =
        // 32.04 gives 32"; latitude 0.3601 × 60 = 21.606 gives 21', 0.606 × 60 = 36.36 gives 36".
        // The sign stays on the degrees.
        assertEquals("-71°  3 '  32 \"", text(activity, R.id.textViewLongitude));
        assertEquals("42°  21 '  36 \"", text(activity, R.id.textViewLatitude));
    }

    @Test
    public void polarisIsDrawnOnTheInnerCircleOnceGpsIsFound()
    {
        MainActivity activity = startAccepted();
        tick(activity, 1);
        // Before a fix only the outer and inner grid circles are drawn.
        assertEquals(2, circles(activity).size());

        fix(-71.0589, 42.3601);
        tick(activity, 1);
        List<float[]> drawn = circles(activity);
        float[] grid = drawn.get(1);
        float[] polaris = drawn.get(2);
        // Polaris's distance from the inner circle's centre must equal that circle's radius,
        // within 1.5 pixels.
        assertEquals(grid[2], Math.hypot(polaris[0] - grid[0], polaris[1] - grid[1]), 1.5);
    }

    @Test
    public void storedPolarFinderChoiceReachesItsCheckboxAndTheGrid()
    {
        MainActivity activity = startAccepted();
        fix(-71.0589, 42.3601);
        tick(activity, 1);
        // The first activity starts with the polar finder view checked, so this is Polaris's place
        // in that view.
        float[] finder = circles(activity).get(2);
        ((CheckBox) activity.findViewById(R.id.checkBoxView)).performClick();
        tick(activity, 1);
        lastStarted().close();

        activity = launch(launcherIntent()).get();
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxView)).isChecked());
        fix(-71.0589, 42.3601);
        tick(activity, 1);
        List<float[]> drawn = circles(activity);
        float[] centre = drawn.get(0);
        float[] real = drawn.get(2);
        // The real view puts Polaris opposite its place in the polar finder view.
        assertEquals(2 * centre[0], finder[0] + real[0], 3);
        assertEquals(2 * centre[1], finder[1] + real[1], 3);
    }

    @Test
    public void nightModeCheckboxSwitchesTheColours()
    {
        MainActivity activity = startAccepted();
        CheckBox nightMode = activity.findViewById(R.id.checkBoxNightMode);

        // Night mode starts checked, so the first click turns it off and gives a white background
        // with black text; the second click turns it back on.
        nightMode.performClick();
        tick(activity, 1);
        assertEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.polaris_view_layout).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.textViewGPSstatus)).getCurrentTextColor());

        nightMode.performClick();
        tick(activity, 1);
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.polaris_view_layout).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.textViewGPSstatus)).getCurrentTextColor());
    }

    @Test
    public void stateSurvivesAPauseAndARotationButNotTheBackButton()
    {
        String locked = app.getString(R.string.gpsLocked);
        String boston = "-71°  3 '  32 \"";
        MainActivity activity = startAccepted();
        fix(-71.0589, 42.3601);
        // Twenty-one ticks after the fix reach the lock, as in the GPS search test.
        tick(activity, 21);
        ActivityController<MainActivity> controller = lastStarted();

        // Pausing and stopping write the lock, the longitude as a float and the 21 timer seconds
        // into preferences.
        controller.pause().stop();
        assertTrue(prefs().getBoolean("gps_locked", false));
        assertEquals(-71.0589F, prefs().getFloat("gps_longitude", 0.0F), 0.0F);
        assertEquals(21, prefs().getInt("timer_seconds", 0));
        controller.restart().resume();
        // resume has run again, so the timer is stopped once more, as launch does.
        activity.stoptimertask();
        tick(activity, 1);
        assertEquals(locked, text(activity, R.id.textViewGPSstatus));
        assertEquals(boston, text(activity, R.id.textViewLongitude));

        // Counted before rotating, so the equal count after it shows the recreated activity showed
        // no new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so get() returns the new instance and the
        // old reference is replaced.
        activity = controller.configurationChange(landscape).get();
        activity.stoptimertask();
        tick(activity, 1);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(locked, text(activity, R.id.textViewGPSstatus));
        assertEquals(boston, text(activity, R.id.textViewLongitude));

        // Leaving by Back stores exited_by_back_button, and the next launch shows one new dialog
        // and starts the search again from zero.
        activity.onBackPressed();
        controller.close();
        assertTrue(prefs().getBoolean("exited_by_back_button", false));
        activity = launch(launcherIntent()).get();
        tick(activity, 1);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.gpsSearching), text(activity, R.id.textViewGPSstatus));
        // With no position, each part formats as zero in the same degree, minute and second
        // layout.
        assertEquals("0°  0 '  0 \"", text(activity, R.id.textViewLongitude));
    }

    @Test
    public void genericAlertShowsTheMessageUnderTheTitleWithOk()
    {
        MainActivity activity = launch(launcherIntent()).get();
        // Called on a freshly launched activity without accepting the licence; the alert uses
        // appTitle as its title and a neutral OK button.
        activity.showGenericAlertDialog("Polaris is low");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.appTitle), shadowOf(alert).getTitle().toString());
        assertEquals("Polaris is low", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}
