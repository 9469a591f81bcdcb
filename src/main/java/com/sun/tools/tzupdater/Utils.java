package com.sun.tools.tzupdater;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Locates the JRE's zi directory and reads the tzdata id that its data carries.
 */
class Utils {
    /**
     * Files in the zi directory are read through this name only; nothing here checks the directory
     * itself.
     */
    private static final String MAPPINGS = "ZoneInfoMappings";
    private static final String MAGIC = "javazm\0";
    private static final int TAG_TZDATA_VERSION = 68;

    /**
     * Returns <javaHome>/lib/zi, or <javaHome>/jre/lib/zi in a JDK layout, or null when neither is
     * a directory.
     */
    static String toZiDirName(String javaHome) {
        File zi = new File(javaHome + File.separator + "lib" + File.separator + "zi");
        if (!zi.isDirectory()) {
            zi = new File(javaHome + File.separator + "jre" + File.separator + "lib" + File.separator + "zi");
            if (!zi.isDirectory()) {
                return null;
            }
        }
        return zi.getPath();
    }

    /**
     * Reads the id from <ziDir>/ZoneInfoMappings: the magic "javazm" and a NUL, a version byte,
     * then items of a 1-byte tag, a 2-byte big-endian length and that many bytes of value.
     */
    static String getTzID(String ziDir) throws IOException {
        File mappings = new File(ziDir, MAPPINGS);
        DataInputStream in = new DataInputStream(new FileInputStream(mappings));
        try {
            byte[] magic = new byte[MAGIC.length()];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, "US-ASCII"))) {
                throw new IOException(mappings + ": not a ZoneInfoMappings file");
            }
            // The version byte is read and never checked, so any value passes.
            in.readUnsignedByte();
            int tag;
            // read() gives -1 only at a clean end between items. An end inside an item's length or
            // value throws EOFException instead.
            while ((tag = in.read()) != -1) {
                byte[] value = new byte[in.readUnsignedShort()];
                in.readFully(value);
                // The first item with this tag wins, and the items after it are never read.
                if (tag == TAG_TZDATA_VERSION) {
                    return new String(value, "US-ASCII");
                }
            }
        } finally {
            in.close();
        }
        // Reached only when the file ends cleanly without a tag-68 item.
        throw new IOException(mappings + ": no tzdata id");
    }
}
