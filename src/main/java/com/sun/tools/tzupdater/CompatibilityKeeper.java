/*
 * Applies a per-archive list of compatibility edits to an extracted time-zone data tree and
 * records which data IDs they touched. forID returns a keeper only when the named resource exists.
 * keepCompatible then reads that resource line by line through TextFileReader and deletes or
 * renames files under the given root. getExcludeList hands the touched IDs to the caller, so it is
 * only meaningful after keepCompatible has run.
 */
package com.sun.tools.tzupdater;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class CompatibilityKeeper {
    private final String filename;
    /**
     * Holds each command's second field in its slash-separated form; it is null until
     * keepCompatible runs and is replaced on every call.
     */
    private List excludeList;

    private CompatibilityKeeper(String filename) {
        this.filename = filename;
    }

    static CompatibilityKeeper forID(String id) {
        URL resource = CompatibilityKeeper.class.getResource(id);
        if (resource != null) {
            return new CompatibilityKeeper(id);
        }
        return null;
    }

    void keepCompatible(File archiveRoot) throws IOException {
        excludeList = new ArrayList();
        TextFileReader reader = new TextFileReader(filename);
        try {
            String line;
            while ((line = reader.getLine()) != null) {
                String[] args = line.split("\\s+");
                File currentFile;
                // Only two commands exist: "delete <id>" with two fields and "rename <old> <new>"
                // with three; any other shape aborts the whole read.
                if (args.length == 2 && "delete".equals(args[0])) {
                    // With a null root only the exclude list is built and no file is touched. A
                    // missing target aborts with an exception, while a failed delete or rename is
                    // only logged and reading continues.
                    if (archiveRoot != null) {
                        String currentFilepath = idToPath(args[1]);
                        currentFile = new File(archiveRoot, currentFilepath);
                        if (!currentFile.exists()) {
                            throw new TzupdaterException(currentFilepath + " not found");
                        } else if (!currentFile.delete()) {
                            Logger.error(Messages.printf("compat.delete.failed", currentFilepath));
                        }
                    }
                    excludeList.add(args[1]);
                } else if (args.length == 3 && "rename".equals(args[0])) {
                    String oldPath = idToPath(args[1]);
                    String newPath = idToPath(args[2]);
                    if (archiveRoot != null) {
                        currentFile = new File(archiveRoot, oldPath);
                        if (!currentFile.exists()) {
                            throw new TzupdaterException(oldPath + " not found");
                        } else if (!currentFile.renameTo(new File(archiveRoot, newPath))) {
                            Logger.error(Messages.printf("compat.rename.failed", oldPath, newPath));
                        }
                    }
                    // Only the old ID of a rename is excluded, e.g. "rename a/b a/c" adds a/b.
                    excludeList.add(args[1]);
                } else {
                    throw new TzupdaterException("unknown command: " + line);
                }
            }
        } finally {
            reader.close();
        }
    }

    List getExcludeList() {
        return excludeList;
    }

    private String idToPath(String id) {
        return id.replace('/', File.separatorChar);
    }
}
