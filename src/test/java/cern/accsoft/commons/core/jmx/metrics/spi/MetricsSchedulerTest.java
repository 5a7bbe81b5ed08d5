/*
 * Runs MetricsScheduler over two counting collectors with a period of 1. The test expects each
 * collector to be launched once and then marked at least twice. Setting the same period again must
 * not relaunch, while a different period starts over with a launch. After that it reads and writes
 * the scheduler's attributes through the platform MBean server. finishMonitoring runs in finally,
 * so the scheduler is stopped even when an assertion fails.
 */
package cern.accsoft.commons.core.jmx.metrics.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.accsoft.commons.core.jmx.metrics.MetricsCollector;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class MetricsSchedulerTest {

    /** Counts launches and marks as permits. */
    static class CountingCollector implements MetricsCollector {
        /**
         * Each call releases one permit, so tryAcquire with a timeout waits for a call and
         * availablePermits counts calls that have not been consumed yet.
         */
        final Semaphore launches = new Semaphore(0);
        final Semaphore marks = new Semaphore(0);

        @Override
        public void launchMonitoring() {
            launches.release();
        }

        @Override
        public void markMonitoringPeriod() {
            marks.release();
        }
    }

    @Test
    public void collectorsAreLaunchedThenMarkedEachPeriod() throws Exception {
        CountingCollector first = new CountingCollector();
        CountingCollector second = new CountingCollector();
        List<MetricsCollector> collectors = Arrays.<MetricsCollector> asList(first, second);
        MetricsScheduler scheduler = new MetricsScheduler(collectors, 1, 1);
        try {
            for (CountingCollector c : new CountingCollector[] { first, second }) {
                assertTrue(c.launches.tryAcquire(5, TimeUnit.SECONDS));
                assertTrue(c.marks.tryAcquire(2, 10, TimeUnit.SECONDS));
            }
            // The single launch permit was taken above, so zero left means the first collector was
            // launched exactly once up to here.
            assertEquals(0, first.launches.availablePermits());

            // the same period changes nothing; a new one starts over with a launch
            scheduler.setMonitoringPeriod(1);
            assertEquals(0, first.launches.availablePermits());
            // 2 differs from the current period, so a new launch must follow within five seconds.
            scheduler.setMonitoringPeriod(2);
            assertTrue(first.launches.tryAcquire(5, TimeUnit.SECONDS));

            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("test:type=AppMonitoring");
            server.registerMBean(scheduler, name);
            try {
                // The attribute reflects the period of 2 set directly on the scheduler just before
                // registration.
                assertEquals(2, server.getAttribute(name, "MonitoringPeriod"));
                server.setAttribute(name, new Attribute("MonitoringPeriod", 1));
                assertEquals(1, scheduler.getMonitoringPeriod());
                assertEquals(scheduler.getStartupTimestamp(), server.getAttribute(name, "StartupTimestamp"));
            } finally {
                // Unregistering in finally frees the fixed ObjectName, so a later registration
                // under it in the same JVM does not collide.
                server.unregisterMBean(name);
            }
        } finally {
            scheduler.finishMonitoring();
        }
    }
}
