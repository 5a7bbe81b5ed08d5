package cern.accsoft.commons.core.log4j;

import java.util.List;

import org.apache.log4j.Level;

/**
 * Information about a log4j logger.
 */
public interface LoggerInfo {

    /**
     * @return the logger name
     */
    String getName();

    /**
     * @return the logger's own level
     */
    Level getLevel();

    /**
     * @return the direct appenders, then the inherited ones
     */
    List<AppenderInfo> getAppenders();

    /**
     * @return the appenders attached to this logger
     */
    List<AppenderInfo> getDirectAppenders();

    /**
     * @return the appenders inherited from the parent loggers
     */
    List<AppenderInfo> getInheritedAppenders();

    /**
     * @return true if the logger was changed through the controller
     */
    boolean isChanged();

}
