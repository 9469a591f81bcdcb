/*
 * Maps the running JVM's vendor and version strings to the time-zone data ID and archive name the
 * tool should install. The static table is filled from a bundled tab-separated resource on the
 * first lookup. Each later lookup scans the table in file order and returns the first entry whose
 * two regular expressions both match the whole input.
 */
package com.sun.tools.tzupdater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class DataConfiguration {
    private static final String TZDATA_CONF = "/data/tzdata.conf";
    /**
     * Shared cache of parsed entries in file order; an empty table counts as not yet loaded, so it
     * is read again on each call for as long as it stays empty.
     */
    private static final List configs = new ArrayList();
    private final Pattern vendor;
    private final Pattern version;
    private final String tzID;
    private final String archiveName;

    DataConfiguration(String vendor, String version, String tzID, String archiveName) {
        this.vendor = Pattern.compile(vendor);
        this.version = Pattern.compile(version);
        this.tzID = tzID;
        this.archiveName = archiveName;
    }

    /**
     * Returns the DataConfiguration instance that matches the given vendor and
     * version, or null if no match was found.
     *
     * @param vendor vendor to match
     * @param version version to match
     * @return the DataConfiguration instance that matches the given vendor and
     * version, or null if no match was found.
     * @throws IOException
     */
    static DataConfiguration getDataConfiguration(String vendor, String version) throws IOException {
        if (configs.isEmpty()) {
            TextFileReader in = new TextFileReader(TZDATA_CONF);
            try {
                String line;
                while ((line = in.getLine()) != null) {
                    // Each line needs exactly four fields: vendor regex, version regex, data ID
                    // and archive name. A run of tabs counts as one separator, and a wrong field
                    // count or a bad regex aborts with the file name and the reader's line number.
                    String[] args = line.split("\t+");
                    if (args.length == 4) {
                        try {
                            configs.add(new DataConfiguration(args[0], args[1], args[2], args[3]));
                        } catch (PatternSyntaxException ex) {
                            throw new TzupdaterException(TZDATA_CONF + ":" + in.getLineNo() + ": regex error", ex);
                        }
                    } else {
                        throw new TzupdaterException(TZDATA_CONF + ":" + in.getLineNo() + ": invalid config");
                    }
                }
            } finally {
                in.close();
            }
        }
        for (int index = 0; index < configs.size(); index++) {
            DataConfiguration conf = (DataConfiguration) configs.get(index);
            // matches() requires the whole string to match, so a version pattern 1\.5\..* accepts
            // 1.5.0_10 but not 11.5.0.
            if (conf.matchesVendor(vendor) && conf.matchesVersion(version)) {
                return conf;
            }
        }
        return null;
    }

    private boolean matchesVendor(String vendor) {
        return this.vendor.matcher(vendor).matches();
    }

    private boolean matchesVersion(String version) {
        return this.version.matcher(version).matches();
    }

    String getTzID() {
        return tzID;
    }

    String getArchiveName() {
        return archiveName;
    }
}
