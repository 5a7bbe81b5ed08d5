package cern.accsoft.commons.core.log4j;

import org.apache.log4j.Level;

/**
 * Information about a log4j appender.
 */
public interface AppenderInfo {

    /**
     * @return the appender name
     */
    String getName();

    /**
     * @return the appender threshold
     */
    Level getLevel();

    /**
     * @return the simple name of the appender class
     */
    String getClassName();

    /**
     * @return the simple name of the layout class
     */
    String getLayout();

    /**
     * @return true if the appender was changed through the controller
     */
    boolean isChanged();

}
