package cern.accsoft.commons.core.log4j;

import java.util.List;
import java.util.Set;

/**
 * Changes the log4j configuration at runtime: levels of loggers and appenders, and the appenders of the loggers. All
 * changes can be undone.
 */
public interface Log4jController {

    /**
     * @param loggerName the logger name ("root" for the root logger)
     * @param level the level as log4j's int value
     */
    void setLogLevel(String loggerName, int level);

    /**
     * @param loggerName the logger name ("root" for the root logger)
     * @param level the level name
     */
    void setLogLevel(String loggerName, String level);

    /**
     * @param loggerName the logger name
     * @return the name of the logger's own level
     */
    String getLogLevel(String loggerName);

    /**
     * Sets the threshold of a registered appender.
     * 
     * @param appenderName the appender name
     * @param levelAsInt the level as log4j's int value
     */
    void setAppenderLevel(String appenderName, int levelAsInt);

    /**
     * Sets the threshold of a registered appender.
     * 
     * @param appenderName the appender name
     * @param levelAsString the level name
     */
    void setAppenderLevel(String appenderName, String levelAsString);

    /**
     * Adds to the logger the appender that the log4j configuration defines under the key.
     * 
     * @param loggerName the logger name
     * @param appenderKey the appender name in the log4j configuration
     */
    void addAppender(String loggerName, String appenderKey);

    /**
     * @param loggerName the logger name
     * @param appenderKey the appender name
     */
    void removeAppender(String loggerName, String appenderKey);

    /**
     * @param loggerName the logger name
     * @return the names of the appenders the logger writes to, its own first, then inherited ones
     */
    List<String> listAppenders(String loggerName);

    /**
     * @return all loggers, root first, then sorted by name
     */
    List<LoggerInfo> listLoggers();

    /**
     * @return the names of all loggers, root first, then sorted by name
     */
    List<String> listLoggersAsStrings();

    /**
     * @param loggerName the logger name
     * @return the logger's information
     */
    LoggerInfo getLoggerInfo(String loggerName);

    /**
     * @return every appender of every logger, once
     */
    Set<AppenderInfo> findAppenderInfos();

    /**
     * @return the names of every appender of every logger
     * @deprecated use {@link #findAppenderInfos()}
     */
    @Deprecated
    Set<String> findAppenders();

    /**
     * Restores the loggers and appenders changed through this controller.
     */
    void undoAllChanges();

}
