package cern.accsoft.commons.core.concurrent;

/**
 * Handles exception occurred during the command execution.
 * 
 * 
 */
@Deprecated
public interface CommandExceptionHandler {
    /**
     * Handles given exceptions.
     * 
     * @param exception
     */
    void handleException(Exception exception);
}
