package cern.accsoft.commons.core;

/**
 * The StatusLine is a simple message logging interface, that could be used to log an exception or a message on the GUI
 * or other (asynchronous) instance that is monitored by the user.
 * <p>
 * Three levels of log messages are supported:
 * </p>
 * <ul>
 * <li>INFO</li>
 * <li>WARNING</li>
 * <li>SEVERE</li>
 * </ul>
 */
public interface StatusLine {

    /**
     * Show an info message to the user.
     *
     * @param message the message to show
     */
    void info(Object message);

    /**
     * Show a warning message to the user.
     *
     * @param message the message to show
     */
    void warn(Object message);

    /**
     * Show an error message to the user.
     *
     * @param message the message to show
     */
    void error(Object message);

}
