/*
 * Wraps a java.util.logging logger: debug messages go out at FINE, entry and exit tracing at FINER
 * through the standard entering and exiting calls, and errors at SEVERE with their throwable.
 */
package com.ibm.websphere.personalization.log;

import java.util.logging.Level;

/**
 * A logger over java.util.logging: debug is FINE, entry and exit are FINER.
 */
public class Logger {

    private java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * Callers test this before building a debug message, so the string concatenation is skipped
     * when FINE is off.
     */
    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isEntryExitEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public void debug(String method, String message) {
        logger.logp(Level.FINE, logger.getName(), method, message);
    }

    /**
     * The parameter is appended after a space, and a null parameter prints as null.
     */
    public void debug(String method, String message, Object parameter) {
        logger.logp(Level.FINE, logger.getName(), method, message + " " + parameter);
    }

    public void entering(String className, String method, Object[] parameters) {
        logger.entering(className, method, parameters);
    }

    public void exiting(String className, String method, Object result) {
        logger.exiting(className, method, result);
    }

    public void error(String className, String method, String message, Throwable t) {
        logger.logp(Level.SEVERE, className, method, message, t);
    }
}
