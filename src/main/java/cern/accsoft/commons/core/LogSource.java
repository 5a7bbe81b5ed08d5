package cern.accsoft.commons.core;

import org.apache.commons.logging.Log;

/**
 * Interface which objects can implement to provide access to their internal logger.
 */
public interface LogSource {

    /**
     * Sets a logger (actually a {@link Log} implementation) to the object.
     *
     * @param logger
     */
    void setLogger(Log logger);

    /**
     * Sets the status line the object reports its messages to.
     *
     * @param statusLine
     */
    void setStatusLine(StatusLine statusLine);

}
