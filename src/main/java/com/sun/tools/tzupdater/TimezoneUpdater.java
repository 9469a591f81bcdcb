/*
 * Command-line tool that replaces the time-zone data directory of the JRE it runs in with data
 * bundled as a zip resource. The constructor turns flags into one of four modes: usage, version
 * report, verification or update. run locates the data directory and, through DataConfiguration,
 * the bundled archive for this JVM's vendor and version, then reports, verifies through Verifier
 * or calls update. update extracts into a fresh sibling directory, applies optional
 * CompatibilityKeeper edits, swaps the directories by renaming, verifies the result and rolls back
 * if verification fails.
 */
package com.sun.tools.tzupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TimezoneUpdater {
    private static final String ZIP_SUFFIX = ".zip";
    private static final String COMPAT_SUFFIX = ".compat";
    private static final String TEST_SUFFIX = ".test";
    private static final String SCRIPT_NAME = "pkg_resolve.sh";
    private static final int BUFSIZE = 8192;
    /**
     * Read from the running JVM, so the target is the JRE executing the tool.
     */
    private final String vendor = System.getProperty("java.vendor");
    private final String jreVersion = System.getProperty("java.version");
    private final String javaHome = System.getProperty("java.home");
    private final String osName = System.getProperty("os.name");
    private boolean helpOnly;
    private boolean showVersionOnly;
    private boolean verificationOnly;
    private boolean performUpdate;
    private boolean forceUpdate;
    private boolean keepCompatibility;

    public TimezoneUpdater(String[] args, PrintStream out) {
        boolean verbose = false;
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            // -h wins at once: parsing stops, later flags are ignored and Logger.init is never
            // reached, which works because run prints usage straight to System.out.
            if (arg.equals("-h") || arg.equals("--help")) {
                helpOnly = true;
                return;
            } else if (arg.equals("-V") || arg.equals("--version")) {
                // Version lines go through Logger, so -V also needs verbose mode to be seen.
                showVersionOnly = true;
                verbose = true;
            } else if (arg.equals("-t") || arg.equals("--test")) {
                verificationOnly = true;
            } else if (arg.equals("-u") || arg.equals("--update")) {
                performUpdate = true;
            } else if (arg.equals("-f") || arg.equals("--force")) {
                performUpdate = true;
                forceUpdate = true;
            } else if (arg.equals("-bc") || arg.startsWith("--backwardcompat")) {
                keepCompatibility = true;
            } else if (arg.equals("-v") || arg.equals("--verbose")) {
                verbose = true;
            } else {
                System.out.println(Messages.printf("unknown.flag", arg));
                System.out.println(Messages.printf("usage"));
                throw new TzRuntimeException();
            }
        }
        // -t cancels forcing, and -u or -f combined with -V or -t falls back to usage. Without an
        // update request only -V or -t is valid, and -bc is allowed only with -t. For example, -t
        // -bc verifies with compatibility edits, while -bc alone or no flags shows usage.
        if (verificationOnly) {
            forceUpdate = false;
        }
        if (performUpdate) {
            if (showVersionOnly || verificationOnly) {
                helpOnly = true;
            }
        } else if (keepCompatibility && !verificationOnly || !showVersionOnly && !verificationOnly) {
            helpOnly = true;
        }
        Logger.init(verbose, out);
    }

    public void run() throws IOException {
        if (helpOnly) {
            System.out.println(Messages.printf("usage"));
            return;
        }
        // Utils maps java.home to the data directory; null means this JRE has none to update.
        String targetZiDir = Utils.toZiDirName(javaHome);
        if (targetZiDir == null) {
            throw new TzRuntimeException(Messages.printf("no.zi"));
        }
        String jreTzID = Utils.getTzID(targetZiDir);
        if (!showVersionOnly) {
            Logger.println(Messages.printf("java.home", javaHome));
            Logger.println(Messages.printf("java.vendor", vendor));
            Logger.println(Messages.printf("java.version", jreVersion));
        } else {
            Logger.println("tzupdater version " + Version.VERSION);
        }
        DataConfiguration conf = DataConfiguration.getDataConfiguration(vendor, jreVersion);
        // Printed before the config check, so the JRE's current data ID is reported even when no
        // bundled data matches this JVM.
        Logger.println(Messages.printf("jre.tzdata.version", jreTzID));
        if (conf == null) {
            throw new TzRuntimeException(Messages.printf("no.tzdata", vendor, jreVersion));
        }
        Logger.println(Messages.printf("tool.tzdata.version", conf.getTzID()));
        if (showVersionOnly) {
            return;
        }
        if (verificationOnly) {
            verify(conf);
            return;
        }
        update(targetZiDir, jreTzID, conf);
        Logger.println(Messages.printf("state.complete"));
    }

    private void update(String targetZiDir, String jreTzID, DataConfiguration conf) throws IOException {
        String toolTzID = conf.getTzID();
        if (!forceUpdate) {
            // Unless forced, data IDs are compared as plain strings. An equal or later JRE ID
            // refuses the update and only an older one proceeds; for example, 2007a against 2007b
            // gives a negative result.
            int compare = jreTzID.compareTo(toolTzID);
            if (compare == 0) {
                throw new TzRuntimeException(Messages.printf("tzdata.version.same"));
            } else if (compare > 0) {
                throw new TzRuntimeException(Messages.printf("tzdata.version.later"));
            }
        }
        File targetZiDirFile = new File(targetZiDir);
        File parent = targetZiDirFile.getParentFile();
        // Both the backup rename and the swap rename happen inside the parent directory, so it
        // must be writable.
        if (!parent.canWrite()) {
            throw new TzRuntimeException(Messages.printf("not.writable", parent.getAbsolutePath()));
        }
        // A fresh sibling named after the new data ID. extract needs it not to exist yet, because
        // mkdirs on an existing directory reports failure.
        File tempDir = getUniqueFile(targetZiDir, toolTzID);
        String archiveName = conf.getArchiveName();
        if (!verificationOnly) {
            try {
                extract(tempDir, archiveName + ZIP_SUFFIX);
            } catch (IOException e) {
                // A partly extracted tree is deleted before the error propagates, leaving the live
                // directory untouched.
                remove(tempDir);
                throw e;
            }
        }
        List excludeList = null;
        if (keepCompatibility) {
            CompatibilityKeeper ck = CompatibilityKeeper.forID(archiveName + COMPAT_SUFFIX);
            if (ck != null) {
                Logger.print(Messages.printf("state.compat"));
                // Edits are made in the extracted copy before the swap, and the IDs they touch are
                // passed on so verification skips them.
                ck.keepCompatible(tempDir);
                excludeList = ck.getExcludeList();
                Logger.println(Messages.printf("state.done"));
            }
        }
        Logger.print(Messages.printf("state.renaming"));
        // The current directory becomes a backup named after the JRE's old data ID; after a
        // successful update it is left in place.
        File cur = getUniqueFile(targetZiDir, jreTzID);
        if (targetZiDirFile.renameTo(cur)) {
            if (tempDir.renameTo(targetZiDirFile)) {
                Logger.println(Messages.printf("state.done"));
                Logger.print(Messages.printf("state.validating.new"));
                // Verification runs only after both renames succeed, and correctPackageDB is
                // reached only when Verifier.run reports success.
                if (Verifier.run(archiveName + TEST_SUFFIX, excludeList)) {
                    correctPackageDB();
                    Logger.println(Messages.printf("state.done"));
                    return;
                }
                Logger.println(Messages.printf("state.failed"));
                Logger.error(Messages.printf("state.validation.failed"));
                Logger.print(Messages.printf("state.restoring"));
                // Rollback moves the rejected data back to the temporary name, deletes it, then
                // returns the backup to the live name. If a rename fails, only an error is logged
                // before the exception below.
                if (targetZiDirFile.renameTo(tempDir)) {
                    remove(tempDir);
                    if (cur.renameTo(targetZiDirFile)) {
                        Logger.println(Messages.printf("state.done"));
                    } else {
                        Logger.error(Messages.printf("error.cannot.restore", targetZiDirFile));
                    }
                } else {
                    Logger.error(Messages.printf("error.cannot.rename", targetZiDirFile, tempDir));
                }
                throw new TzRuntimeException();
            }
            // The new tree could not take the live name, so the backup is put back and the
            // extracted copy is dropped.
            Logger.println(Messages.printf("state.failed"));
            Logger.error(Messages.printf("error.cannot.rename", tempDir, targetZiDirFile));
            Logger.print(Messages.printf("state.restoring"));
            if (cur.renameTo(targetZiDirFile)) {
                remove(tempDir);
                Logger.print(Messages.printf("state.done"));
            } else {
                Logger.println();
                Logger.error(Messages.printf("error.cannot.restore", targetZiDirFile));
            }
            throw new TzRuntimeException();
        }
        // The backup rename failed and nothing was moved, so only the extracted copy is removed.
        remove(tempDir);
        Logger.println(Messages.printf("state.failed"));
        throw new TzRuntimeException(Messages.printf("error.cannot.rename", targetZiDirFile, cur));
    }

    private void extract(File tempDir, String archiveName) throws IOException {
        InputStream in = getClass().getResourceAsStream(archiveName);
        if (in != null) {
            try {
                extract(tempDir, in);
            } finally {
                in.close();
            }
            return;
        }
        throw new TzupdaterException(archiveName + " not found");
    }

    private void extract(File outputDir, InputStream rawIn) throws IOException {
        ZipInputStream in = new ZipInputStream(rawIn);
        Logger.print(Messages.printf("state.extracting"));
        // mkdirs must create the output directory itself, so extraction into an existing directory
        // is refused.
        if (outputDir.mkdirs()) {
            ZipEntry entry;
            List dirs = new ArrayList(64);
            byte[] bytes = new byte[BUFSIZE];
            while ((entry = in.getNextEntry()) != null) {
                File currentFile = new File(outputDir, entry.getName());
                if (entry.isDirectory()) {
                    // Directory entries are created as they arrive and remembered so their
                    // timestamps can be set after all files are written, since adding files
                    // changes a directory's modification time.
                    if (currentFile.mkdirs()) {
                        dirs.add(entry);
                    } else {
                        Logger.println(Messages.printf("state.failed"));
                        throw new IOException(Messages.printf("error.cannot.mkdir", currentFile));
                    }
                } else {
                    try {
                        // FileOutputStream needs the parent directory to exist, so a file entry
                        // succeeds only if an earlier entry created its directory or it sits in
                        // the output root.
                        OutputStream out = new FileOutputStream(currentFile);
                        try {
                            // Exactly the entry's declared size is copied; a size of zero or an
                            // unknown size of -1 leaves the file empty.
                            copy(in, out, entry.getSize(), bytes);
                        } finally {
                            out.close();
                        }
                        try {
                            // setWritable and setExecutable are absent from runtimes older than
                            // Java 6, so NoSuchMethodError is caught and the step is skipped
                            // there.
                            currentFile.setWritable(true, true);
                        } catch (NoSuchMethodError e) {
                        }
                        currentFile.setLastModified(entry.getTime());
                        currentFile.setReadOnly();
                        try {
                            currentFile.setExecutable(false);
                        } catch (NoSuchMethodError e) {
                        }
                    } catch (FileNotFoundException e) {
                        Logger.println(Messages.printf("state.failed"));
                        throw e;
                    }
                }
                in.closeEntry();
            }
            Iterator i = dirs.iterator();
            while (i.hasNext()) {
                entry = (ZipEntry) i.next();
                File currentFile = new File(outputDir, entry.getName());
                try {
                    currentFile.setWritable(true, true);
                } catch (NoSuchMethodError e) {
                }
                currentFile.setLastModified(entry.getTime());
            }
            in.close();
            Logger.println(Messages.printf("state.done"));
            return;
        }
        Logger.println(Messages.printf("state.failed"));
        throw new IOException(Messages.printf("error.cannot.mkdir", outputDir));
    }

    private void extractFile(File outputDir, String fileToExtract) throws IOException {
        InputStream in = getClass().getResourceAsStream(fileToExtract);
        if (in != null) {
            Logger.print(Messages.printf("state.extracting"));
            byte[] bytes = new byte[BUFSIZE];
            File out = new File(outputDir + File.separator + fileToExtract);
            Logger.println("Creating: " + outputDir + File.separator + ": " + fileToExtract);
            OutputStream fos = null;
            try {
                // A name with no slash or only a leading one (index -1 or 0) goes straight into
                // outputDir. A deeper path needs mkdirs to create its parent, which fails if that
                // parent already exists.
                int lastFS = fileToExtract.lastIndexOf('/');
                if (lastFS <= 0) {
                    fos = new FileOutputStream(out);
                } else {
                    File parent = new File(out.getParent());
                    if (parent.mkdirs()) {
                        Logger.println("Need to make dir " + parent.getAbsolutePath());
                        fos = new FileOutputStream(out);
                    } else {
                        Logger.error("Failed to make dir " + parent.getAbsolutePath());
                        throw new IOException("cannot make directory " + parent.getAbsolutePath());
                    }
                }
                copy(in, fos, bytes);
                Logger.println(Messages.printf("state.done"));
                return;
            } catch (FileNotFoundException e) {
                Logger.error(Messages.printf("state.failed"));
                throw e;
            } finally {
                // The output stays null if opening it failed, so it is closed only when set.
                if (fos != null) {
                    fos.close();
                }
                in.close();
            }
        }
        throw new TzupdaterException(fileToExtract + " not found in bundle");
    }

    private void verify(DataConfiguration conf) throws IOException {
        List excludeList = null;
        String archiveName = conf.getArchiveName();
        if (keepCompatibility) {
            CompatibilityKeeper ck = CompatibilityKeeper.forID(archiveName + COMPAT_SUFFIX);
            if (ck != null) {
                // A null root makes the keeper only read its command list and build the exclude
                // list, leaving the installed data unchanged.
                ck.keepCompatible(null);
                excludeList = ck.getExcludeList();
            }
        }
        Logger.println(Messages.printf("state.validating"));
        if (Verifier.run(archiveName + TEST_SUFFIX, excludeList)) {
            Logger.println(Messages.printf("state.validation.complete"));
            return;
        }
        Logger.println();
        throw new TzRuntimeException(Messages.printf("state.validation.failed"));
    }

    private void copy(InputStream in, OutputStream out, long size, byte[] bytes) throws IOException {
        // Each read asks for at most the remaining size or the buffer length. For example, 20000
        // bytes with the 8192-byte buffer takes reads of 8192, 8192 and 3616, and an end-of-stream
        // read stops early.
        while (size > 0) {
            int len = in.read(bytes, 0, (int) Math.min(size, bytes.length));
            if (len <= 0) {
                return;
            }
            out.write(bytes, 0, len);
            size -= len;
        }
    }

    private void remove(File target) {
        // Children go first because File.delete does not remove a non-empty directory. A null or
        // missing target is ignored, and individual delete failures are not reported.
        if (target != null && target.exists()) {
            File[] files = target.listFiles();
            for (int i = 0; i < files.length; i++) {
                File curFile = files[i];
                if (curFile.isDirectory()) {
                    remove(curFile);
                } else {
                    curFile.delete();
                }
            }
            target.delete();
        }
    }

    private void copy(InputStream in, OutputStream out, byte[] bytes) throws IOException {
        while (true) {
            // Chunks are sized by available() and the buffer, and copying returns as soon as
            // available() reports zero or a read returns nothing.
            int available = in.available();
            if (available > 0) {
                int len = in.read(bytes, 0, Math.min(available, bytes.length));
                if (len > 0) {
                    out.write(bytes, 0, len);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    private static File getUniqueFile(String path, String prefix) {
        // Appends .prefix to path and, if that name is taken, tries _1, _2 and so on until one is
        // free; e.g. with zi.2008a present the result is zi.2008a_1. The name is only checked, not
        // created.
        File result = new File(path + "." + prefix);
        if (result.exists()) {
            int counter = 1;
            do {
                result = new File(path + "." + prefix + "_" + counter++);
            } while (result.exists());
        }
        return result;
    }

    void correctPackageDB() {
        // Runs only when os.name starts with sunos in any letter case; on other systems the method
        // does nothing.
        if (osName.toLowerCase().startsWith("sunos")) {
            File tmpDir = null;
            try {
                File javaLib = new File(javaHome + File.separator + "lib");
                // A JDK keeps its JRE under jre, so lib and bin are looked for there when they are
                // missing directly under java.home.
                if (!javaLib.exists()) {
                    javaLib = new File(javaHome + File.separator + "jre" + File.separator + "lib");
                }
                tmpDir = getTempDir(javaLib.getAbsolutePath());
                extractFile(tmpDir, "/" + SCRIPT_NAME);
                File javaBinDir = new File(javaHome + File.separator + "bin");
                if (!javaBinDir.exists()) {
                    javaBinDir = new File(javaHome + File.separator + "jre" + File.separator + "bin");
                }
                // The script receives the path of this installation's java launcher. Its standard
                // output is echoed line by line until it closes, and only then is the exit status
                // awaited.
                Process proc = Runtime.getRuntime().exec(new String[] {"/bin/ksh", tmpDir.getAbsolutePath() + "/" + SCRIPT_NAME, javaBinDir + File.separator + "java"});
                InputStream pin = proc.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(pin));
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
                try {
                    if (proc.waitFor() != 0) {
                        System.err.println("exit value = " + proc.exitValue());
                    }
                } catch (InterruptedException ie) {
                    System.err.println(ie);
                }
            } catch (IOException ioe) {
                String errMsg = ioe.getMessage();
                if (errMsg != null) {
                    Logger.error(errMsg);
                }
            } catch (RuntimeException re) {
                String errMsg = re.getMessage();
                if (errMsg != null) {
                    Logger.error(errMsg);
                }
            } finally {
                // remove accepts null, which covers getTempDir throwing before tmpDir is assigned.
                remove(tmpDir);
            }
        }
    }

    private static File getTempDir(String tmpDirRoot) {
        // Uses tz.tmp under the given root, or tz.tmp_1 and so on if that name is taken; if mkdir
        // fails, an error names the path.
        File tmpDir = getUniqueFile(tmpDirRoot + File.separator + "tz", "tmp");
        if (tmpDir.mkdir()) {
            return tmpDir;
        }
        throw new TzRuntimeException(Messages.printf("nocreate.tempdir", tmpDir.getAbsolutePath()));
    }

    public static void main(String[] args) {
        try {
            // A null stream lets Logger choose standard output or discarding based on the verbose
            // flag.
            new TimezoneUpdater(args, null).run();
        } catch (TzupdaterException tze) {
            // TzupdaterException propagates out of main; any other exception has its message
            // logged, if it has one, and ends the process with status 1.
            throw tze;
        } catch (Exception e) {
            String errMsg = e.getMessage();
            if (errMsg != null) {
                Logger.error(errMsg);
            }
            System.exit(1);
        }
    }
}
