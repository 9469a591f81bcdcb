/*
 * Each test builds a fresh java.home under a temporary folder, with lib/zi holding only a
 * ZoneInfoMappings file whose tzdata id is OLD_ID, written in the layout Utils.getTzID reads. The
 * tool runs through run(), which captures its report stream, while System.out is redirected to
 * catch usage and flag errors. The tests change java.home, os.name and System.out for the whole
 * process, so the real values are saved when the test instance is made and put back after each
 * test.
 */
package com.sun.tools.tzupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs, through TimezoneUpdater as main joins it, in a stand-in java.home whose lib/zi carries
 * an older tzdata id than the tool's.
 */
public class TimezoneUpdaterTest {
    /**
     * OLD_ID differs from TOOL_ID, the id -V reports for the tool itself, so -u has something to
     * update.
     */
    private static final String OLD_ID = "tzdata2007k";
    private static final String TOOL_ID = "tzdata2008a";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so these hold the real values from before
     * makeStandIn changes them.
     */
    private final String javaHome = System.getProperty("java.home");
    private final String osName = System.getProperty("os.name");
    private final PrintStream systemOut = System.out;
    /** What the tool prints on System.out, where usage goes. */
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private File home;
    private File zi;

    /**
     * This JDK reads its own zone data from ${java.home}/lib/tzdb.dat when first asked, so that
     * happens before java.home points at the stand-in.
     */
    @BeforeClass
    public static void loadZoneData() {
        TimeZone.getTimeZone("America/New_York");
    }

    @Before
    public void makeStandIn() throws IOException {
        home = tmp.newFolder("jre");
        zi = new File(home, "lib/zi");
        zi.mkdirs();
        // Writes the magic, version byte 1, then one item: tag 68, which getTzID returns as the
        // id, a two-byte length of 11 and the 11 bytes of tzdata2007k.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(zi, "ZoneInfoMappings")));
        out.writeBytes("javazm\0\1");
        out.writeByte(68);
        out.writeShort(OLD_ID.length());
        out.writeBytes(OLD_ID);
        out.close();
        // java.home points here only after lib/zi and its file exist.
        System.setProperty("java.home", home.getPath());
        // Autoflush is on, so usage text is in stdout as soon as it is printed.
        System.setOut(new PrintStream(stdout, true));
    }

    @After
    public void restoreProperties() {
        System.setProperty("java.home", javaHome);
        System.setProperty("os.name", osName);
        System.setOut(systemOut);
    }

    /**
     * The tool gets its own report stream, and the text written there is returned; exceptions from
     * run() reach the caller unchanged.
     */
    private String run(String[] args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TimezoneUpdater(args, new PrintStream(bytes, true)).run();
        return bytes.toString();
    }

    @Test
    public void testUsage() throws IOException {
        // Each of these argument sets, -h, -u with -t, and -bc alone, is expected to print just
        // the usage text.
        String[][] helps = {{"-h"}, {"-u", "-t"}, {"-bc"}};
        for (int i = 0; i < helps.length; i++) {
            // Cleared so each check sees only the output of its own run.
            stdout.reset();
            run(helps[i]);
            assertEquals(Messages.printf("usage").trim(), stdout.toString().trim());
        }
    }

    @Test
    public void testUnknownFlag() {
        try {
            // The unknown flag fails in the constructor before run() is reached, so null serves as
            // the report stream; the message is checked on System.out.
            new TimezoneUpdater(new String[] {"-t", "-x"}, null);
            fail();
        } catch (TzRuntimeException e) {
            assertTrue(stdout.toString().startsWith(Messages.printf("unknown.flag", "-x")));
        }
    }

    @Test
    public void testNoZi() throws IOException {
        // This java.home has neither lib/zi nor jre/lib/zi, so -V is expected to fail with the
        // no.zi message.
        System.setProperty("java.home", tmp.newFolder("nozi").getPath());
        try {
            run(new String[] {"-V"});
            fail();
        } catch (TzRuntimeException e) {
            assertEquals(Messages.printf("no.zi"), e.getMessage());
        }
    }

    @Test
    public void testVersions() throws IOException {
        String out = run(new String[] {"-V"});
        // -V reports both ids: the JRE's, read from the file makeStandIn wrote, and the tool's
        // own.
        assertTrue(out, out.indexOf(Messages.printf("jre.tzdata.version", OLD_ID)) >= 0);
        assertTrue(out, out.indexOf(Messages.printf("tool.tzdata.version", TOOL_ID)) >= 0);
    }

    @Test
    public void testVerify() throws IOException {
        String done = Messages.printf("state.validation.complete");
        // indexOf must be above 0, not just found, so the completion text has to come after other
        // output.
        assertTrue(run(new String[] {"-t"}).indexOf(done) > 0);
        assertTrue(run(new String[] {"-t", "-bc"}).indexOf(done) > 0);
    }

    @Test
    public void testUpdate() throws IOException {
        // -u keeps the old data as lib/zi.tzdata2007k, installs the tool's data so -V now reports
        // TOOL_ID, and adds zone files such as EST.
        run(new String[] {"-u"});
        assertTrue(run(new String[] {"-V"}).indexOf(Messages.printf("jre.tzdata.version", TOOL_ID)) >= 0);
        assertTrue(new File(home, "lib/zi." + OLD_ID + "/ZoneInfoMappings").exists());
        assertTrue(new File(zi, "EST").exists());
        try {
            // With both ids now equal, a plain -u is refused.
            run(new String[] {"-u"});
            fail();
        } catch (TzRuntimeException e) {
            assertEquals(Messages.printf("tzdata.version.same"), e.getMessage());
        }
        // -f updates anyway; the replaced data, now TOOL_ID, is expected to be kept as
        // lib/zi.tzdata2008a_1.
        run(new String[] {"-f"});
        assertTrue(new File(home, "lib/zi." + TOOL_ID + "_1/EST").exists());
        assertTrue(new File(zi, "EST").exists());
    }

    @Test
    public void testUpdateKeepingCompatibility() throws IOException {
        // With -bc, EST and Asia/Kolkata are left out, while Asia/Calcutta is present.
        run(new String[] {"-u", "-bc"});
        assertFalse(new File(zi, "EST").exists());
        assertFalse(new File(zi, "Asia/Kolkata").exists());
        assertTrue(new File(zi, "Asia/Calcutta").exists());
    }

    /**
     * On SunOS a verified update brings the package database (the stand-in in stubs/, which
     * Surefire puts on PATH) in line with lib/zi.
     */
    @Test
    public void testPackageDatabase() throws Exception {
        new File(home, "bin").mkdir();
        new File(home, "bin/java").createNewFile();
        // GMT is listed in the database below, and the update is expected to drop that entry.
        new File(zi, "GMT").createNewFile();
        // The database path is built under PKG_INSTALL_ROOT, which is read from the environment
        // the tests run in.
        File db = new File(System.getenv("PKG_INSTALL_ROOT"), "var/sadm/install/contents");
        db.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(db);
        // Each entry is an absolute path, a type of f or d, and one shared package name.
        String[] paths = {"bin/java f", "lib/zi d", "lib/zi/ZoneInfoMappings f", "lib/zi/GMT f"};
        for (int i = 0; i < paths.length; i++) {
            writer.write(home + "/" + paths[i] + " SUNWj7rt\n");
        }
        writer.close();
        // This JDK's process launcher loads only under its own os.name.
        Class.forName("java.lang.ProcessImpl");
        // Set only after the launcher class has loaded; restoreProperties puts the real name back.
        System.setProperty("os.name", "SunOS");
        run(new String[] {"-u"});
        String contents = new String(java.nio.file.Files.readAllBytes(db.toPath()));
        // Afterwards the database lists the new Asia/Kolkata, still lists ZoneInfoMappings with
        // the same type and package, and has dropped GMT.
        assertTrue(contents, contents.indexOf(zi + "/Asia/Kolkata f SUNWj7rt\n") >= 0);
        assertTrue(contents, contents.indexOf(zi + "/ZoneInfoMappings f SUNWj7rt\n") >= 0);
        assertFalse(contents, contents.indexOf(zi + "/GMT ") >= 0);
        // No lib/tz.tmp may be left behind once the run ends.
        assertFalse(new File(home, "lib/tz.tmp").exists());
    }
}
