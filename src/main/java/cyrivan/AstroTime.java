package cyrivan;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class returns values for local siderial time and Polaris'
 * corresponding hour angle given a time and day of the year.
 */
public class AstroTime {

    /**
     * This method returns the time since a J2000 epoch.
     *
     * @return the J2000 normalized date and time as a double.
     */
    public double getJ2000day() {
        GregorianCalendar tm = new GregorianCalendar();
        long lTms = System.currentTimeMillis();
        int year, month, day, hour, min, sec, gmtOffset;
        double compTime, gmtHours;
        tm.setTimeInMillis(lTms);
        TimeZone tz = tm.getTimeZone();
        gmtOffset = tz.getRawOffset();
        // Negated raw offset in hours, fractions kept, so UTC hour = local hour + gmtHours; a raw
        // offset of -5 h gives +5, one of +5 h 30 min gives -5.5.
        gmtHours = gmtOffset / (double) TimeUnit.HOURS.toMillis(1) * -1;
        gmtOffset = tz.getDSTSavings();
        // While daylight time applies the local clock is ahead by the zone's savings, so that much
        // less is added; in summer at a raw -5 h with one hour of savings this gives +4.
        boolean useDST = tz.inDaylightTime(tm.getTime());
        if (useDST) {
            gmtHours = gmtHours - gmtOffset / (double) TimeUnit.HOURS.toMillis(1);
        }
        // HOUR runs 0 to 11, so PM adds 12 to give 0 to 23.
        int pm = tm.get(Calendar.AM_PM);
        hour = tm.get(Calendar.HOUR);
        if (pm == Calendar.PM) {
            hour = hour + 12;
        }
        // The sum can fall below 0 or reach 24 and more; the day fraction below then carries into
        // the neighbouring day.
        gmtHours = gmtHours + hour;
        min = tm.get(Calendar.MINUTE);
        sec = tm.get(Calendar.SECOND);
        year = tm.get(Calendar.YEAR);
        month = tm.get(Calendar.MONTH);
        // Calendar months are 0-based, and the day formula expects 1 to 12.
        month++;
        day = tm.get(Calendar.DAY_OF_MONTH);
        // Every division truncates. For 1 January 2000: 734000 - 3500 + 30 + 1 = 730531, so dDay
        // is -0.5 at midnight and 0.0 at noon UT.
        int iDay = (367 * year) - (((month + 9) / 12 + year) * 7 / 4) + ((month * 275) / 9) + day;
        double dDay = iDay - 730531.5;
        compTime = dDay + ((min / 60.0) + gmtHours + (sec / 3600.0)) / 24.0;
        return compTime;
    }

    /**
     * This method returns the Local Siderial Time (LST) as a function of
     * J2000day and longitude.
     *
     * @param j2000day time since a J2000 epoch as a double
     * @param longitude as a double, in degrees
     * @return the LST, as a double, in degrees
     */
    public double getLocalSiderealTime(double j2000day, double longitude) {
        // Julian centuries of 36525 days
        double tJcenturies = j2000day / 36525.0;

        //Calculation for a higher rate of precision
        double dGMST = 280.46061837 + (360.98564736629 * j2000day) + 0.0003875 * Math.pow(tJcenturies, 2) - (2.6 * Math.pow(10, -8)) * Math.pow(tJcenturies, 3);
        double dLMST = dGMST + longitude;
        // Java % keeps the sign of the dividend, so a negative sum stays in (-360, 0].
        dLMST = dLMST % 360;
        return dLMST;
    }

    /**
     * This method returns the hour angle of Polaris as a function of the local
     * siderial time
     *
     * @param locSiderealAng in degrees
     * @return the hour angle of Polaris in degrees
     */
    public double getPolarisHourAngle(double locSiderealAng) {
        // right ascension of Polaris in degrees
        double polarisRA = 37.959583333333335;

        double hA = locSiderealAng - polarisRA;
        return hA;
    }

}
