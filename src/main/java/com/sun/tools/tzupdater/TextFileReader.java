/*
 * Reads a UTF-8 text resource located relative to TimezoneUpdater's class and returns its
 * meaningful lines one at a time, or null at end of input. It trims whitespace, skips blank and
 * comment lines and strips trailing # comments. The counter advances for every physical line, so
 * getLineNo right after getLine gives that line's position for error messages.
 */
package com.sun.tools.tzupdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class TextFileReader {
    private BufferedReader reader;
    private int lineNo;

    public TextFileReader(String filename) throws IOException {
        InputStream in = TimezoneUpdater.class.getResourceAsStream(filename);
        if (in != null) {
            reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            return;
        }
        throw new TzupdaterException("file not found: " + filename);
    }

    public String getLine() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.length() != 0) {
                if (line.charAt(0) == '#') {
                    line = line.substring(0, line.indexOf('#')).trim();
                }
                if (line.length() != 0) {
                    int start = 1;
                    // A # preceded by a backslash stays as text. For a\#b # c, the # at index 2 is
                    // skipped, the cut falls at index 5 giving a\#b, and the escape is then
                    // dropped, giving a#b.
                    if (Pattern.matches(".*[^\\\\]#.*", line)) {
                        while (true) {
                            int found = line.indexOf('#', start);
                            if (found <= 0) {
                                break;
                            } else if (line.charAt(found - 1) != '\\') {
                                line = line.substring(0, found).trim();
                                break;
                            } else {
                                start = found + 1;
                            }
                        }
                    }
                    if (line.indexOf('#') > 0) {
                        line = line.replaceAll("\\\\#", "#");
                    }
                    return line;
                }
            }
        }
        return line;
    }

    void close() throws IOException {
        reader.close();
    }

    int getLineNo() {
        return lineNo;
    }
}
