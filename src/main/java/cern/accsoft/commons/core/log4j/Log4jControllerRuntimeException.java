package cern.accsoft.commons.core.log4j;

/**
 * Thrown when the log4j configuration cannot be read or applied.
 */
public class Log4jControllerRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Log4jControllerRuntimeException(String message) {
        super(message);
    }

    public Log4jControllerRuntimeException(Throwable cause) {
        super(cause);
    }
}
