/*
 * Two levels, ERROR and DEBUG, map onto java.util.logging SEVERE and FINE on one shared logger
 * named "com.ur". canLog lets callers skip building a message the logger would drop.
 */
package com.ur.util.logging;

import java.util.logging.Logger;

/**
 * Logs through java.util.logging.
 */
public final class Log {

    public enum Level {
        ERROR(java.util.logging.Level.SEVERE), DEBUG(java.util.logging.Level.FINE);

        private final java.util.logging.Level julLevel;

        Level(java.util.logging.Level julLevel) {
            this.julLevel = julLevel;
        }
    }

    /**
     * One logger serves every caller, so its handlers and level apply to all messages.
     */
    private static final Logger LOGGER = Logger.getLogger("com.ur");

    private Log() {
    }

    /**
     * Asks the logger's current threshold, so the answer follows any level change made at runtime.
     */
    public static boolean canLog(Level level) {
        return LOGGER.isLoggable(level.julLevel);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.log(Level.ERROR.julLevel, message, throwable);
    }

    public static void debug(String message) {
        LOGGER.log(Level.DEBUG.julLevel, message);
    }
}
