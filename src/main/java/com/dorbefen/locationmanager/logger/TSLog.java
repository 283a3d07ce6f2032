package com.dorbefen.locationmanager.logger;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.android.SQLiteAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * The library's log: logcat and a SQLite database that SqliteLogStore exports and clears.
 */
public class TSLog {
    private static final String DATABASE_NAME = "tslocationmanager-log.db";
    private static final Level[] LEVELS = { Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.ALL };

    public static final Logger logger = (Logger) LoggerFactory.getLogger("TSLocationManager");

    private static Context context = null;

    /**
     * Sends the log to logcat and to the database file, once the app's Context is known.
     */
    public static synchronized void init(Context appContext) {
        // Only the first call counts; later calls keep the first context and appenders.
        if (context != null) {
            return;
        }
        context = appContext;
        LoggerContext loggerContext = logger.getLoggerContext();
        // reset() drops any logback configuration set earlier, so only the two appenders below
        // receive messages.
        loggerContext.reset();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // Only the message text goes to logcat; the level shows through prefixes such as [warn]
        // from the helpers below.
        encoder.setPattern("%msg");
        encoder.start();
        LogcatAppender logcat = new LogcatAppender();
        logcat.setContext(loggerContext);
        logcat.setEncoder(encoder);
        logcat.start();

        SQLiteAppender database = new SQLiteAppender();
        database.setContext(loggerContext);
        database.setFilename(getDatabaseFile().getPath());
        database.start();

        logger.addAppender(logcat);
        logger.addAppender(database);
        // Stays DEBUG until setLogLevel changes it.
        logger.setLevel(Level.DEBUG);
    }

    /**
     * init must have run first, or context is still null.
     */
    public static File getDatabaseFile() {
        return context.getDatabasePath(DATABASE_NAME);
    }

    /**
     * 0 turns logging off; 1 to 5 let through error, warn, info, debug, then everything.
     */
    public static void setLogLevel(int level) {
        // Values above 5 are capped: 9 gives index 5, Level.ALL.
        logger.setLevel(LEVELS[Math.min(level, LEVELS.length - 1)]);
    }

    /**
     * These only wrap the message text; they log nothing themselves.
     */
    public static String header(String message) { return "=== " + message + " ==="; }
    public static String boxRow(String message) { return "| " + message + " |"; }
    public static String notice(String message) { return "[notice] " + message; }
    public static String info(String message) { return "[info] " + message; }
    public static String warn(String message) { return "[warn] " + message; }
    public static String error(String message) { return "[error] " + message; }
    public static String ok(String message) { return "[ok] " + message; }
    public static String off(String message) { return "[off] " + message; }
    public static String on(String message) { return "[on] " + message; }
    public static String calendar(String message) { return "[calendar] " + message; }
}
