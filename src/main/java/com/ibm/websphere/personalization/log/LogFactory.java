package com.ibm.websphere.personalization.log;

/**
 * Makes the logger of a class.
 */
public class LogFactory {

    public static Logger getLog(Class cls) {
        return new Logger(java.util.logging.Logger.getLogger(cls.getName()));
    }
}
