/*
 * Each test drives one class on a small classpath resource and checks its outcome: the lines and
 * line numbers a reader yields, whether verification passes, and the exact message each failure
 * carries. The temporary folder gives the compat test an empty directory to work in.
 */
package com.sun.tools.tzupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the jobs rest on: how data files are read, when verification fails, and when the
 * compat commands stop an update. The small resources beside this class are its input.
 */
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set up again before every test, so no test relies on another having run first.
     */
    @Before
    public void initLogger() {
        Logger.init(false, null);
    }

    @Test
    public void testTextFileReader() throws IOException {
        TextFileReader reader = new TextFileReader("reader.txt");
        assertEquals("a b", reader.getLine());
        assertEquals(3, reader.getLineNo());
        // The expected text x#y shows that a # in the middle of a line is kept.
        assertEquals("x#y", reader.getLine());
        assertEquals(4, reader.getLineNo());
        // null marks the end of input.
        assertNull(reader.getLine());
        reader.close();
    }

    @Test
    public void testVerifierMismatches() throws IOException {
        // A wrong offset and an id the data doesn't know both fail, but listing Nowhere/Land as
        // the second argument lets the unknown id pass.
        assertFalse(Verifier.run("wrong-offset.test", null));
        assertFalse(Verifier.run("unknown-id.test", null));
        assertTrue(Verifier.run("unknown-id.test", java.util.Collections.singletonList("Nowhere/Land")));
        try {
            // Malformed data throws instead of returning false, and the message starts with the
            // resource name and its line number, here 1.
            Verifier.run("malformed.test", null);
            fail();
        } catch (TzupdaterException e) {
            assertEquals("malformed.test:1: invalid test data", e.getMessage());
        }
    }

    @Test
    public void testCompatErrors() throws IOException {
        try {
            // On an empty folder, the tzdata2008a commands stop because no EST file is there.
            CompatibilityKeeper.forID("tzdata2008a.compat").keepCompatible(tmp.getRoot());
            fail();
        } catch (TzupdaterException e) {
            assertEquals("EST not found", e.getMessage());
        }
        try {
            // A command the keeper doesn't know stops the run, and the message quotes the whole
            // command line.
            CompatibilityKeeper.forID("unknown.compat").keepCompatible(null);
            fail();
        } catch (TzupdaterException e) {
            assertEquals("unknown command: copy EST GMT", e.getMessage());
        }
    }
}
