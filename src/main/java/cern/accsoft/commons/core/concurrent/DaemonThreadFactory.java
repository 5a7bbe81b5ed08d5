package cern.accsoft.commons.core.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates the threads of the default thread factory as daemon threads, so that a background schedule does not keep
 * the JVM from exiting once the application is done.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = defaultFactory.newThread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
