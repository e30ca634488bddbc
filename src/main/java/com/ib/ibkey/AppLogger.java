package com.ib.ibkey;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The plug-in's log. Each entry, with its time and level, goes to Logcat and, when asked, to a log
 * file kept through FileHelper; testing uses its own test_ file, as the key files do.
 */
public class AppLogger {

    private static final String LOG_FILE = "activation.log";

    /**
     * Stays null until initialize runs. Any write to the file before then fails.
     */
    private FileHelper fileHelper;

    public void initialize(FileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }

    private static String fileName(boolean testing) {
        return (testing ? "test_" : "") + LOG_FILE;
    }

    /**
     * An unknown level logs at INFO priority in Logcat but keeps its own name in the file line.
     */
    private static int priority(String level) {
        switch (level) {
            case "DEBUG": return Log.DEBUG;
            case "WARN": return Log.WARN;
            case "ERROR": return Log.ERROR;
            default: return Log.INFO;
        }
    }

    /**
     * Synchronized so that appends, reads and deletes from concurrent tasks never interleave
     * within one file.
     */
    public synchronized void log(boolean testing, String level, String message, boolean toFile) {
        Log.println(priority(level), "Activation", message);
        if (toFile) {
            // A file line is "<time> <level> <message>\n". Locale.US keeps the time's digits
            // independent of the device locale.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try {
                fileHelper.appendFile(fileName(testing), time + " " + level + " " + message + "\n");
            } catch (IOException e) {
                Log.e("Activation", "cannot write the log file", e);
            }
        }
    }

    public void debug(boolean testing, String message) {
        log(testing, "DEBUG", message, true);
    }

    public void info(boolean testing, String message) {
        log(testing, "INFO", message, true);
    }

    public void warn(boolean testing, String message) {
        log(testing, "WARN", message, true);
    }

    public void error(boolean testing, String message) {
        log(testing, "ERROR", message, true);
    }

    public synchronized String readLog(boolean testing) throws IOException {
        return fileHelper.readFile(fileName(testing));
    }

    public synchronized void deleteLog(boolean testing) {
        fileHelper.deleteFile(fileName(testing));
    }

    /**
     * Posts the log to the servlet and returns its reply, or "UPLOAD_ERROR: " and the reason when
     * the post fails.
     */
    public String uploadLog(boolean testing, String hashedUuid) {
        try {
            // The whole log is URL-encoded as UTF-8 so it fits in the one LOG form field.
            String log = URLEncoder.encode(readLog(testing), "UTF-8");
            return EnvironmentConfig.exchangeData(testing, EnvironmentConfig.s_servletUrl,
                    "ACTION=UPLOAD_LOG&H_UUID=" + hashedUuid + "&LOG=" + log, this);
        } catch (Exception e) {
            return "UPLOAD_ERROR: " + e.getMessage();
        }
    }
}
