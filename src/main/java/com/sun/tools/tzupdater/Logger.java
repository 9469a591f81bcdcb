/*
 * Routes the tool's progress text to a stream chosen once by init and also sends errors to
 * standard error. init must run before any other method, since the stream is null until then.
 */
package com.sun.tools.tzupdater;

import java.io.FileNotFoundException;
import java.io.PrintStream;

class Logger {
    private static PrintStream out;

    static void init(boolean verbose, PrintStream out) {
        if (out == null) {
            if (verbose) {
                Logger.out = System.out;
            } else {
                // A non-verbose run with no caller stream discards progress text.
                Logger.out = NullPrintStream.INSTANCE;
            }
        } else {
            Logger.out = out;
        }
    }

    static void print(String message) {
        out.print(message);
    }

    static void println() {
        out.println();
    }

    static void println(String message) {
        out.println(message);
    }

    static void error(String message) {
        // An error also goes to the chosen stream unless that stream is standard output. With the
        // discarding stream this extra write does nothing, so only a caller-supplied stream gets a
        // copy.
        if (out != System.out) {
            // errors other than verbose messages are important so print out
            out.println(message);
        }
        System.err.println(message);
    }

    /**
     * Only the print(String), println() and println(String) overloads are overridden.
     */
    private static class NullPrintStream extends PrintStream {
        static PrintStream INSTANCE;

        static {
            try {
                INSTANCE = new NullPrintStream();
            } catch (FileNotFoundException ex) {
                INSTANCE = System.out;
            }
        }

        private NullPrintStream() throws FileNotFoundException {
            super(System.out);
        }

        public void println() {
        }

        public void println(String s) {
        }

        public void print(String s) {
        }
    }
}
