/*
 * Adapts a commons-logging Log to the StatusLine interface: info, warn and error messages go to
 * the wrapped logger at the same level, and that logger is set once in the constructor and must
 * not be null.
 */
package cern.accsoft.commons.core;

import org.apache.commons.logging.Log;

public class StatusLineLogAdapter implements StatusLine {

    private Log logger;

    public StatusLineLogAdapter(Log logger) {

        // Rejecting null up front lets the three forwarding methods call the logger without their
        // own null checks.
        if (logger == null) {
            throw new NullPointerException("Log implementation must be non-null!");
        }

        this.logger = logger;
    }

    /**
     * @see cern.accsoft.commons.core.StatusLine#info(java.lang.Object)
     */
    @Override
    public void info(Object msg) {
        logger.info(msg);
    }

    /**
     * @see cern.accsoft.commons.core.StatusLine#warn(java.lang.Object)
     */
    @Override
    public void warn(Object msg) {
        logger.warn(msg);
    }

    /**
     * @see cern.accsoft.commons.core.StatusLine#error(java.lang.Object)
     */
    @Override
    public void error(Object msg) {
        logger.error(msg);
    }

}
