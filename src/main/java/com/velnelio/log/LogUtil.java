/*
 * Prunes rolled-over log files. Given the active log file, it collects the sibling files whose
 * names start with that file's name. If there are more than maxFileSize of them, it parses each
 * one's date suffix with sdf, sorts the times and deletes the oldest until only maxFileSize
 * remain.
 */
package com.velnelio.log;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.helpers.LogLog;

public class LogUtil {
    public static void clear(File path, SimpleDateFormat sdf, int maxFileSize) {
        try {
            // Returns silently when the log directory does not exist.
            if (path == null || path.getParentFile() == null
                    || !path.getParentFile().exists()) {
                return;
            }
            List<File> listFiles = getAllLogs(path);
            if (listFiles == null)
                return;
            // Example: five rolled files with maxFileSize 3 gives j = 2, so the two earliest are
            // deleted.
            if (listFiles.size() > maxFileSize) {
                Long[] fileTimes = new Long[listFiles.size()];
                for (int i = 0; i < listFiles.size(); i++) {
                    String date = listFiles.get(i).getName()
                            .replace(path.getName(), "");
                    try {
                        fileTimes[i] = sdf.parse(date).getTime();
                    } catch (ParseException e) {
                        LogLog.error("Parse File Date Throw Exception : "
                                + e.getMessage());
                    }
                }
                Arrays.sort(fileTimes);
                for (int i = 0, j = fileTimes.length - maxFileSize; i < j; i++) {
                    // The file name is rebuilt from the parsed time, so a file is found only if
                    // sdf.format reproduces its suffix exactly; the exists check skips any other.
                    String fileName = path.getPath() + sdf.format(fileTimes[i]);
                    File f = new File(fileName);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is reported through log4j's internal LogLog and swallowed, so cleanup
            // never interrupts the caller.
            LogLog.error("clear file error");
        }

    }

    private static List<File> getAllLogs(final File file) {
        File file2 = file.getParentFile();
        if (file2 == null || !file2.exists()) {
            return null;
        }
        return Arrays.asList(file2.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                try {
                    if (pathname == null || !pathname.exists()) {
                        return false;
                    }
                    if (pathname.isDirectory()) {
                        return false;
                    }
                    // Skips the active log file so it is never counted or deleted.
                    if (pathname.getName().equals(file.getName())) {
                        return false;
                    }
                    LogLog.debug(pathname.getName());
                    // Any name that extends the base name counts as a rolled file.
                    return pathname.getName().startsWith(file.getName());
                } catch (Exception e) {
                    return false;
                }
            }
        }));
    }
}
