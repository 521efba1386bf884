package com.elsatia.util;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link java.util.logging} helpers. Messages are formatted with {@link String#format} only when
 * the level is loggable.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * @return the logger named after the class
     */
    public static Logger getLogger(Class<?> type) {
        return Logger.getLogger(type.getName());
    }

    /**
     * Logs a {@link String#format} message at FINE.
     */
    public static void fine(Logger logger, String format, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            log(logger, Level.FINE, format(format, args), null);
        }
    }

    /**
     * Logs a {@link String#format} message at INFO.
     */
    public static void info(Logger logger, String format, Object... args) {
        if (logger.isLoggable(Level.INFO)) {
            log(logger, Level.INFO, format(format, args), null);
        }
    }

    /**
     * Logs a message with its throwable at WARNING.
     */
    public static void warning(Logger logger, String message, Throwable t) {
        if (logger.isLoggable(Level.WARNING)) {
            log(logger, Level.WARNING, message, t);
        }
    }

    /**
     * Logs a message at WARNING; the throwable's stack trace is included only when FINE is
     * loggable, otherwise just its description is appended to the message.
     */
    public static void warnDebug(Logger logger, String message, Throwable t) {
        if (!logger.isLoggable(Level.WARNING)) {
            return;
        }
        if (t == null || logger.isLoggable(Level.FINE)) {
            log(logger, Level.WARNING, message, t);
        } else {
            log(logger, Level.WARNING, message + ": " + t, null);
        }
    }

    /**
     * Logs a message with its throwable at SEVERE.
     */
    public static void severe(Logger logger, String message, Throwable t) {
        if (logger.isLoggable(Level.SEVERE)) {
            log(logger, Level.SEVERE, message, t);
        }
    }

    /**
     * Logs a {@link String#format} message with a throwable at SEVERE.
     */
    public static void severe(Logger logger, Throwable t, String format, Object... args) {
        if (logger.isLoggable(Level.SEVERE)) {
            log(logger, Level.SEVERE, format(format, args), t);
        }
    }

    private static String format(String format, Object[] args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }

    private static void log(Logger logger, Level level, String message, Throwable t) {
        logger.log(level, message, t);
    }
}
