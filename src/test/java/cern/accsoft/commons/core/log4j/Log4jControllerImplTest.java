/*
 * Tests Log4jControllerImpl against log4j configured from the tests' log4j.properties, reset
 * before and after every test so that no test sees another's changes. The assertions expect a
 * CONSOLE appender on root, a FILE appender on "configured" that writes to target/test.log, and
 * INFO as that logger's configured level. Covered are level, threshold and appender changes and
 * their undo, undo when two loggers share one appender, refusal of unknown names, and the naming
 * and inheritance of Log4jThreadLogger's per-thread logger.
 */
package cern.accsoft.commons.core.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Log4jControllerImplTest {

    /** Configures log4j afresh from the tests' log4j.properties. */
    public static void resetLog4j() {
        // resetConfiguration drops every logger's level and appenders; configuring again from the
        // classpath resource rebuilds the state the tests assume.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
    }

    /**
     * Both annotations together give each test the same starting state and leave none of its
     * changes for the next test class.
     */
    @Before
    @After
    public void reset() {
        resetLog4j();
    }

    static List<String> names(List<AppenderInfo> appenders) {
        List<String> names = new ArrayList<String>();
        for (AppenderInfo info : appenders) {
            names.add(info.getName());
        }
        return names;
    }

    private static AppenderSkeleton console() {
        return (AppenderSkeleton) Logger.getRootLogger().getAppender("CONSOLE");
    }

    @Test
    public void loggersAndAppendersAreChangedAndRestored() {
        Logger plain = Logger.getLogger("test.a.b");
        Logger configured = Logger.getLogger("configured");
        Log4jControllerImpl controller = new Log4jControllerImpl();

        List<String> loggers = controller.listLoggersAsStrings();
        // root is expected first, ahead of the named loggers.
        assertEquals("root", loggers.get(0));
        assertTrue(loggers.containsAll(Arrays.asList("test.a.b", "configured")));
        assertEquals(loggers.size(), controller.listLoggers().size());
        // test.a.b has no level of its own, and the controller reports it as OFF.
        assertEquals("OFF", controller.getLogLevel("test.a.b"));

        controller.setLogLevel("test.a.b", "ERROR");
        // The int overload takes the numeric log4j level, here DEBUG.
        controller.setLogLevel("configured", Level.DEBUG_INT);
        assertSame(Level.ERROR, plain.getLevel());
        assertSame(Level.DEBUG, configured.getLevel());
        // Only loggers the controller has touched are flagged as changed; root was left alone.
        assertTrue(controller.getLoggerInfo("test.a.b").isChanged());
        assertFalse(controller.getLoggerInfo("root").isChanged());

        controller.setAppenderLevel("CONSOLE", "ERROR");
        assertSame(Level.ERROR, console().getThreshold());
        List<String> appenders = new ArrayList<String>();
        for (AppenderInfo info : controller.findAppenderInfos()) {
            appenders.add(info.getName() + " " + info.getLevel());
        }
        // Two appenders are known to the controller, and CONSOLE shows the ERROR threshold just
        // set.
        assertEquals(2, appenders.size());
        assertTrue(appenders.contains("CONSOLE ERROR"));

        controller.addAppender("test.a.b", "FILE");
        // listAppenders includes inherited appenders after the direct ones: FILE is now attached
        // to test.a.b, and CONSOLE comes from root.
        assertEquals(Arrays.asList("FILE", "CONSOLE"), controller.listAppenders("test.a.b"));
        assertEquals(Arrays.asList("FILE"), names(controller.getLoggerInfo("test.a.b").getDirectAppenders()));
        // reached through a parent already: nothing is added
        controller.addAppender("configured.child", "FILE");
        // CONSOLE already reaches test.a.b through root, so this adds nothing and the direct count
        // stays at one.
        controller.addAppender("test.a.b", "CONSOLE");
        assertTrue(controller.getLoggerInfo("configured.child").getDirectAppenders().isEmpty());
        assertEquals(1, controller.getLoggerInfo("test.a.b").getDirectAppenders().size());
        controller.removeAppender("configured", "FILE");
        assertNull(configured.getAppender("FILE"));

        // Undo must restore each point changed above: no level of its own on test.a.b, INFO on
        // configured, no FILE on test.a.b, FILE back on configured, and CONSOLE's threshold low
        // enough to pass DEBUG again.
        controller.undoAllChanges();
        assertNull("no level of its own, as before", plain.getLevel());
        assertSame(Level.INFO, configured.getLevel());
        assertTrue(controller.getLoggerInfo("test.a.b").getDirectAppenders().isEmpty());
        assertEquals(Arrays.asList("FILE"), names(controller.getLoggerInfo("configured").getDirectAppenders()));
        assertTrue(console().isAsSevereAsThreshold(Level.DEBUG));
        assertFalse(controller.getLoggerInfo("test.a.b").isChanged());
    }

    @Test
    public void undoLeavesSharedAppendersOpenAndRestoresEveryRebuiltOne() throws Exception {
        Logger configured = Logger.getLogger("configured");
        Logger other = Logger.getLogger("other");
        // other now holds the very same FILE instance as configured.
        other.addAppender(configured.getAppender("FILE"));
        Log4jControllerImpl controller = new Log4jControllerImpl();
        controller.setLogLevel("configured", "DEBUG");
        controller.undoAllChanges();
        // nanoTime makes the marker unique, so a line left in the log file by an earlier run
        // cannot satisfy the check.
        String marker = "still written " + System.nanoTime();
        other.warn(marker);
        // other can still write through the shared FILE after undo, so undo did not leave that
        // appender closed.
        assertTrue(new String(Files.readAllBytes(new File("target/test.log").toPath()), "UTF-8").contains(marker));

        // both loggers get a new FILE from the configuration, and each gets its threshold back
        controller.setAppenderLevel("FILE", "ERROR");
        controller.setLogLevel("configured", "DEBUG");
        controller.setLogLevel("other", "DEBUG");
        controller.undoAllChanges();
        // True for DEBUG shows that the ERROR threshold set above is gone on both loggers' FILE
        // appenders.
        assertTrue(((AppenderSkeleton) configured.getAppender("FILE")).isAsSevereAsThreshold(Level.DEBUG));
        assertTrue(((AppenderSkeleton) other.getAppender("FILE")).isAsSevereAsThreshold(Level.DEBUG));
    }

    @Test
    public void unknownAppendersAndNamesAreRefused() {
        Log4jControllerImpl controller = new Log4jControllerImpl();
        try {
            // Each try expects one exception type; fail throws an AssertionError, which none of
            // these catch blocks take.
            controller.setAppenderLevel("NO_SUCH_APPENDER", "INFO");
            fail("not registered");
        } catch (IllegalArgumentException expected) {
        }
        try {
            controller.addAppender("test.a.b", "UNDEFINED");
            fail("not in the configuration");
        } catch (Log4jControllerRuntimeException expected) {
        }
        try {
            controller.getLoggerInfo(null);
            fail("null name");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theThreadLoggerIsNamedAfterTheFirstThreadAndInherited() throws Exception {
        // AtomicReference carries each thread's logger out to the test thread; the joins order the
        // reads after the writes.
        final AtomicReference<Logger> parent = new AtomicReference<Logger>();
        final AtomicReference<Logger> child = new AtomicReference<Logger>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // parent-thread asks first, so the logger is named after it; the child thread it
                // starts is expected to get the very same instance.
                parent.set(Log4jThreadLogger.getThreadLogger());
                Thread childThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        child.set(Log4jThreadLogger.getThreadLogger());
                    }
                }, "child-thread");
                childThread.start();
                try {
                    childThread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "parent-thread");
        thread.start();
        thread.join(10000);
        // The expected name is the class name, a dot, and the name of the first thread that asked.
        assertEquals(Log4jThreadLogger.class.getName() + ".parent-thread", parent.get().getName());
        assertSame(parent.get(), child.get());
    }
}
