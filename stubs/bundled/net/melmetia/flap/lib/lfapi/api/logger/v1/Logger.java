/*
 * Stand-in for the bundled logger library (not served): a named logger over slf4j.
 */
package net.melmetia.flap.lib.lfapi.api.logger.v1;

import org.slf4j.LoggerFactory;

public final class Logger {
    private final org.slf4j.Logger log;

    private Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    public static Logger get(String name) {
        return new Logger(LoggerFactory.getLogger(name));
    }

    public void warn(String message, Throwable t) {
        log.warn(message, t);
    }
}
