package cern.accsoft.commons.core.concurrent;

/**
 * <p>
 * Handles the result of the command execution.
 * </p>
 * 
 */
@Deprecated
public interface CommandResultHandler {

    /**
     * Handles the result of the command execution.
     * 
     * @param result
     *            the result of the command execution.
     */
    void processResult(Object result);

}
