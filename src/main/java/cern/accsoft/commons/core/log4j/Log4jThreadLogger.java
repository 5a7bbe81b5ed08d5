package cern.accsoft.commons.core.log4j;

import org.apache.log4j.Logger;

/**
 * A logger which can be set per Thread. The logger is named after this class followed by the name of the thread that
 * first asks for it; child threads inherit the logger of their parent.
 * 
 */
public class Log4jThreadLogger {

    /**
     * initialValue runs in a thread that calls get without an inherited value. A thread started
     * after its parent obtained a logger receives the same Logger. A thread started earlier gets a
     * logger named after itself.
     */
    private static final InheritableThreadLocal<Logger> logger = new InheritableThreadLocal<Logger>() {
        @Override
        protected Logger initialValue() {
            return Logger.getLogger(Log4jThreadLogger.class.getName() + "." + Thread.currentThread().getName());
        }
    };

    public static Logger getThreadLogger() {
        return logger.get();
    }

}
