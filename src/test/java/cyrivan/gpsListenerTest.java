/*
 * Feeds gpsListener locations straight through onLocationChanged to check when it reports a fix,
 * when it reports a stable averaged fix, and what resetGPS clears. Position is read through static
 * getters, so setUp resets before each test to clear what another test left.
 */
package cyrivan;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class gpsListenerTest
{
    private final gpsListener listener = new gpsListener();

    @Before
    public void setUp()
    {
        listener.resetGPS();
    }

    private void read(double longitude)
    {
        Location location = new Location("gps");
        location.setLongitude(longitude);
        location.setLatitude(42.3601);
        listener.onLocationChanged(location);
    }

    @Test
    public void twentyCloseReadingsMakeAnAveragedStableFixAndAJumpRestartsTheCount()
    {
        read(10.0); // The first reading is compared with the cleared 0 and starts the count.
        for (int n = 0; n < 10; n++)
        {
            read(10.0001);
        }
        // The jump to 11.0 restarts the count; this reading plus 19 more is not yet stable.
        read(11.0);
        for (int n = 0; n < 19; n++)
        {
            read(n % 2 == 0 ? 11.0001 : 11.0002);
        }
        assertTrue(listener.gpsFound());
        assertFalse(listener.gpsSignalStable());

        read(11.0002);
        assertTrue(listener.gpsSignalStable());
        // The average covers the 20 readings after the jump: ten of 11.0001 and ten of 11.0002
        // give 11.00015.
        assertEquals(11.00015, gpsListener.getLongitude(), 1e-9);
        read(50.0);
        // Once stable, a far reading leaves the averaged longitude unchanged.
        assertEquals(11.00015, gpsListener.getLongitude(), 1e-9);
    }

    @Test
    public void aZeroLongitudeIsNoFixAndResetClearsAStableFix()
    {
        read(10.0);
        assertTrue(listener.gpsFound());
        read(0.0);
        assertFalse(listener.gpsFound());

        for (int n = 0; n < 21; n++)
        {
            read(10.0);
        }
        assertTrue(listener.gpsSignalStable());
        listener.resetGPS();
        assertFalse(listener.gpsSignalStable());
        assertFalse(listener.gpsFound());
        assertEquals(0.0, gpsListener.getLongitude(), 0.0);
        assertEquals(0.0, gpsListener.getLatitude(), 0.0);
    }
}
