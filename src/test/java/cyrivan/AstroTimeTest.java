package cyrivan;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class AstroTimeTest
{
    private static final long J2000_EPOCH_MILLIS = 946728000000L; // 2000 January 1, 12:00 UT

    @Test
    public void j2000DayFollowsTheClockInEachZone()
    {
        TimeZone saved = TimeZone.getDefault();
        try
        {
            // At any date one of New York and Sydney keeps daylight time. Kolkata is 5 h 30 min ahead,
            // and Lord Howe 10 h 30 min, with half an hour of daylight time in its summer.
            for (String zone : new String[]{"UTC", "America/New_York", "Australia/Sydney", "Asia/Kolkata", "Australia/Lord_Howe"})
            {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                double expected = (System.currentTimeMillis() - J2000_EPOCH_MILLIS) / 86400000.0;
                assertEquals(zone, expected, new AstroTime().getJ2000day(), 2.0 / 86400.0);
            }
        } finally
        {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void siderealTimeAndPolarisHourAngleForAKnownDay()
    {
        AstroTime astro = new AstroTime();
        // 1987 April 10, 0h UT is J2000 day -4649.5; Greenwich mean sidereal time is then
        // 13h 10m 46.3668s, 197.693195 degrees, and at longitude -71.0589 it is 126.634295.
        double localSidereal = astro.getLocalSiderealTime(-4649.5, -71.0589);
        assertEquals(126.634295, (localSidereal % 360 + 360) % 360, 1e-4);
        // Polaris stands at right ascension 2h 31.8m, about 37.96 degrees.
        assertEquals(localSidereal - 37.96, astro.getPolarisHourAngle(localSidereal), 0.01);
    }
}
