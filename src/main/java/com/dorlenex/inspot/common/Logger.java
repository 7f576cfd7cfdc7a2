package com.dorlenex.inspot.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, once startLogging has run, also appends each line to the internal log file
 * that ACRA attaches to crash reports. Without startLogging (the sharer app) it logs to logcat only.
 */
public final class Logger {

    private static final String LOG_FILE = "inspot.log";
    /**
     * A log file larger than this is started afresh by startLogging, so it cannot grow forever.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024;

    private static PrintWriter writer;
    private static String writerPath;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private Logger() {
    }

    /**
     * Opens the log file again only when its path has changed (a new application context).
     */
    public static synchronized void startLogging(Context ctx) {
        String path = getInternalLogFilePath(ctx);
        if (path.equals(writerPath)) {
            return;
        }
        if (writer != null) {
            writer.close();
            writer = null;
        }
        File file = new File(path);
        try {
            writer = new PrintWriter(new FileWriter(file, file.length() < MAX_LOG_SIZE), true);
            writerPath = path;
        } catch (IOException e) {
            Log.e("inspot [Logger] ", "Log file cannot be opened, logging to logcat only", e);
        }
    }

    /**
     * Absolute path, so ACRA reads the file as it is.
     */
    public static String getInternalLogFilePath(Context ctx) {
        return new File(ctx.getFilesDir(), LOG_FILE).getAbsolutePath();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg, null);
    }

    /**
     * The throwable may be null.
     */
    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        write("E", tag, msg, t);
    }

    private static synchronized void write(String level, String tag, String msg, Throwable t) {
        if (writer != null) {
            writer.println(DATE_FORMAT.format(new Date()) + " " + level + " " + tag + msg);
            if (t != null) {
                t.printStackTrace(writer);
            }
        }
    }
}
