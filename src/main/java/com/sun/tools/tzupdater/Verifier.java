/*
 * Checks the JVM's loaded time zone data against a tab-separated test file. Before reading, run
 * clears cached zone tables by reflection so that lookups load current data. It then reads lines
 * of id, epoch millis, standard offset and DST offset. For each line it compares the offsets
 * GregorianCalendar reports for that instant with the expected ones.
 */
package com.sun.tools.tzupdater;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

class Verifier {

    // Classes and names of their static fields that cache time zone data
    private static final Object[][] caches = {
        {classForName("sun.util.calendar.ZoneInfo"),
         "aliasTable"},
        {classForName("sun.util.calendar.ZoneInfoFile"),
         "zoneInfoObjects", "zoneInfoMappings"},
    };

    /**
     * Returns false if any zone is missing or mismatched; these are logged and checking continues.
     * A malformed line stops the loop, and the error is thrown only after the reader is closed.
     */
    static boolean run(String testdata, List ignore) throws IOException {
        // Must run before any lookup, or getTimeZone could answer from the stale cached tables.
        clearTzCaches();
        TextFileReader reader = new TextFileReader(testdata);
        boolean ok = true;
        String errorMsg = null;
        try {
            String line;
            while ((line = reader.getLine()) != null) {
                String[] fields = line.split("\t+");
                if (fields.length != 4) {
                    errorMsg = testdata +
                        ":" + reader.getLineNo() + ":" +
                        " invalid test data";
                    break;
                }
                String id = fields[0];
                if (ignore != null && ignore.contains(id)) {
                    continue;
                }
                TimeZone tz = TimeZone.getTimeZone(id);
                // don't allow fallback here
                if (!tz.getID().equals(id)) {
                    Logger.error(
                        Messages.printf("test.tz.not.found",
                                        testdata, reader.getLineNo(), id));
                    ok = false;
                    continue;
                }
                GregorianCalendar gc = new GregorianCalendar(tz);
                int utc = 0;
                int dst = 0;
                try {
                    // Only this call and no offset parsing can throw NumberFormatException, since
                    // parseInt skips non-digits.
                    gc.setTimeInMillis(Long.parseLong(fields[1]));
                    utc = parseOffset(fields[2]);
                    dst = parseOffset(fields[3]);
                }
                catch (NumberFormatException e) {
                    errorMsg = testdata +
                        ":" + reader.getLineNo() + ":" +
                        " invalid data";
                    break;
                }
                if (gc.get(Calendar.ZONE_OFFSET) != utc ||
                    gc.get(Calendar.DST_OFFSET) != dst) {
                    Logger.error(
                        Messages.printf("test.failed",
                                        testdata, reader.getLineNo(), tz.getID()));
                    ok = false;
                }
            }
        } finally {
            reader.close();
        }
        if (errorMsg != null) {
            throw new TzupdaterException(errorMsg);
        }
        return ok;
    }

    /**
     * Nulls each listed static field; a field absent from this runtime is skipped, and any other
     * reflection failure is wrapped and rethrown.
     */
    private static void clearTzCaches() {
        try {
            for (int i = 0; i < caches.length; i++) {
                Object[] o = caches[i];
                Class c = (Class)o[0];
                for (int j = 1; j < o.length; j++) {
                    try {
                        Field f = c.getDeclaredField((String)o[j]);
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (NoSuchFieldException e) {
                        // ignore if not exists
                    }
                }
            }
        }
        catch (Exception e) {
            System.err.println("clearTzCaches failed: " + e);
            throw new TzupdaterException("clearTzCache failed", e);
        }
    }

    // Parses an offset of the form [-]h:mm[:ss] into milliseconds.
    private static int parseOffset(String s) {
        if (s.equals("0")) {
            return 0;
        }
        int index = 0;
        int sign = 1;
        if (s.charAt(index) == '-') {
            sign = -1;
            index++;
        }
        int offset = parseInt(s, index);
        offset *= 60;
        int minutesIndex = s.indexOf(':', index) + 1;
        offset += parseInt(s, minutesIndex);
        offset *= 60;
        int nextIndex = s.indexOf(':', minutesIndex);
        if (nextIndex >= 0) {
            offset += parseInt(s, nextIndex + 1);
        }
        return sign * offset * 1000;
    }

    /**
     * Reads consecutive digits from index and stops at the first non-digit, so "30:00" yields 30
     * and an empty run yields 0.
     */
    private static int parseInt(String s, int index) {
        int ret = 0;
        for (int i = index; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            ret *= 10;
            ret += c - '0';
        }
        return ret;
    }

    /**
     * Throws NoClassDefFoundError with the ClassNotFoundException as cause when the class cannot
     * be loaded.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw (NoClassDefFoundError)
                new NoClassDefFoundError().initCause(x);
        }
    }
}
