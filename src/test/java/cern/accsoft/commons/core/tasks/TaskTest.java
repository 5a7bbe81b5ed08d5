/*
 * Tests AbstractTask and the Executor. A task run directly tells its listeners it started, its
 * progress, and either ended or an exception. Cancel is refused until the task is made
 * cancellable, and progress outside 0 to 1 is refused. A construct() spinning on isCancelled must
 * see a cancel made from another thread. A GUI task run through the Executor logs through the
 * TaskDisplay's logger and status line and gets finished() on the event dispatch thread.
 * RecordingListener tags events arriving on that thread with "@edt", so the expected lists show
 * where each callback ran.
 */
package cern.accsoft.commons.core.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.commons.core.StatusLine;
import cern.accsoft.commons.core.StatusLineLogAdapterTest.RecordingLog;

import java.awt.Container;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Test;

public class TaskTest {

    /** Records each event as a word, with the thread kind it came on. */
    static class RecordingListener implements ProgressListener {
        /**
         * A copy-on-write list because events may come from the worker thread and the event
         * dispatch thread.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        private void add(String event) {
            events.add(event + (EventQueue.isDispatchThread() ? "@edt" : ""));
        }

        public void progressStarted(ProgressEvent evt) {
            add("started");
        }

        public void progressEnded(ProgressEvent evt) {
            add("ended");
        }

        public void progressIncremented(ProgressEvent evt) {
            add("incremented " + evt.getProgress());
        }

        public void progressCancelled(ProgressEvent evt) {
            add("cancelled");
        }

        public void exceptionOccured(ProgressEvent evt) {
            add("exception " + evt.getThrowable().getMessage());
        }
    }

    /** Reports half way, then returns "done" or throws. */
    static class HalfTask extends AbstractTask {
        final boolean fail;
        Object finishedWith;

        HalfTask(boolean fail) {
            this.fail = fail;
        }

        @Override
        protected Object construct() {
            setProgressValue(0.5);
            if (fail) {
                throw new IllegalStateException("failed");
            }
            return "done";
        }

        @Override
        protected void finished() {
            // finishedWith stays null when construct throws, which the failing case relies on to
            // show that finished is not called.
            finishedWith = getResult();
        }
    }

    @Test
    public void aTaskRunDirectlyReportsItsLifeCycle() {
        HalfTask task = new HalfTask(false);
        RecordingListener listener = new RecordingListener();
        task.addProgressListener(listener);
        task.run();
        // run() on the test thread gives events with no "@edt" tag, so a direct run reports on the
        // calling thread.
        assertEquals(Arrays.asList("started", "incremented 0.5", "ended"), listener.events);
        assertEquals("done", task.finishedWith);

        HalfTask failing = new HalfTask(true);
        RecordingListener failures = new RecordingListener();
        failing.addProgressListener(failures);
        failing.run();
        // The exception takes the place of "ended", carrying the message thrown in construct.
        assertEquals(Arrays.asList("started", "incremented 0.5", "exception failed"), failures.events);
        assertEquals(null, failing.finishedWith);
    }

    @Test
    public void cancelAndProgressRules() {
        HalfTask task = new HalfTask(false);
        RecordingListener listener = new RecordingListener();
        task.addProgressListener(listener);
        try {
            task.cancel();
            fail("not cancellable");
        } catch (UnsupportedOperationException expected) {
        }
        task.setCancellable(true);
        // A cancel on a task that was never run still notifies listeners.
        task.cancel();
        assertEquals(Arrays.asList("cancelled"), listener.events);
        assertTrue(task.isCancelled());

        // Values just outside 0 to 1 on each side; the bounds themselves are not tried here.
        for (double wrong : new double[] { -0.1, 1.1 }) {
            try {
                task.setProgressValue(wrong);
                fail("out of range");
            } catch (IllegalArgumentException expected) {
            }
        }
        task.removeProgressListener(listener);
        assertEquals(0, task.getProgressListeners().length);
    }

    @Test
    public void aCancelReachesTheThreadRunningTheTask() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        AbstractTask task = new AbstractTask() {
            @Override
            protected Object construct() {
                started.countDown();
                // The loop only ends once isCancelled returns true for the flag set by cancel on
                // the test thread.
                while (!isCancelled()) {
                }
                return null;
            }
        };
        task.setCancellable(true);
        Thread worker = new Thread(task);
        worker.setDaemon(true);
        worker.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The pause lets the worker reach the loop before the cancel, so the running task is the
        // one that has to see it.
        Thread.sleep(500);
        task.cancel();
        worker.join(10000);
        // join gives up after ten seconds, so a task that never saw the cancel fails here rather
        // than hanging the test.
        assertFalse(worker.isAlive());
    }

    @Test
    public void theExecutorWiresTheDisplayIntoGuiTasks() throws Exception {
        final RecordingLog log = new RecordingLog();
        final RecordingLog statusLog = new RecordingLog();
        final RecordingListener listener = new RecordingListener();
        final CountDownLatch finished = new CountDownLatch(1);
        // A one-element array lets the anonymous task write a result; counting down the latch
        // after the write makes it visible once await returns.
        final boolean[] finishedOnEdt = new boolean[1];
        // The Executor is shared, so the display installed here is set back to null in finally to
        // keep it from other tests.
        Executor.getExecutor().setTaskDisplay(new TaskDisplay() {
            public Log getLogger(Container c) {
                return log;
            }

            public StatusLine getStatusLine(Container c) {
                return new StatusLine() {
                    public void info(Object message) {
                        statusLog.info(message + (EventQueue.isDispatchThread() ? "@edt" : ""));
                    }

                    public void warn(Object message) {
                        statusLog.warn(message);
                    }

                    public void error(Object message) {
                        statusLog.error(message);
                    }
                };
            }

            public ProgressListener getProgressListener() {
                return listener;
            }
        });
        try {
            Executor.getExecutor().execute(new AbstractGUITask() {
                @Override
                protected Object construct() {
                    // The dual logger writes the message to the display's Log and to its status
                    // line; the expected results show the status line receiving it on the dispatch
                    // thread.
                    getDualLogger().info("working");
                    return null;
                }

                @Override
                protected void finished() {
                    finishedOnEdt[0] = EventQueue.isDispatchThread();
                    finished.countDown();
                }
            });
            assertTrue(finished.await(10, TimeUnit.SECONDS));
            // An empty invokeAndWait runs after everything already queued on the dispatch thread,
            // so events posted there earlier have been delivered before the lists are checked.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        } finally {
            Executor.getExecutor().setTaskDisplay(null);
        }
        assertTrue(finishedOnEdt[0]);
        assertEquals(Arrays.asList(SimpleLog.LOG_LEVEL_INFO + ":working"), log.calls);
        assertEquals(Arrays.asList(SimpleLog.LOG_LEVEL_INFO + ":working@edt"), statusLog.calls);
        // "started" comes from the worker thread and "ended" from the dispatch thread.
        assertEquals(Arrays.asList("started", "ended@edt"), listener.events);
    }
}
