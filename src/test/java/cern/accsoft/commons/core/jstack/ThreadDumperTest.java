/*
 * Exercises ThreadDumper writing into an in-memory stream. It checks a full dump that names the
 * current thread, silence from findDeadlocks while no deadlock exists, and a deadlock report
 * naming both threads once two threads take the same two monitors in opposite order. It also
 * checks a busy-thread listing with CPU times. A second test starts Exiting in a fresh JVM and
 * counts dump separators in its output, expecting a single dump even though two
 * ShutdownThreadDumper instances were created.
 */
package cern.accsoft.commons.core.jstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;

public class ThreadDumperTest {

    /**
     * Takes first, sleeps 200 ms so the partner thread has time to take its own first monitor,
     * then blocks on second; called with (a, b) and (b, a), each thread holds what the other waits
     * for, so notify is never reached. Daemon threads keep the stuck pair from holding the JVM
     * open.
     */
    private static Thread lockInOrder(final Object first, final Object second, String name) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (first) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (second) {
                        first.notify();
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void threadsDeadlocksAndBusyThreadsAreDumped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ThreadDumper dumper = new ThreadDumper(out, true);
        dumper.dumpThreads();
        assertTrue(out.toString().contains("\"" + Thread.currentThread().getName() + "\""));

        out.reset();
        dumper.findDeadlocks();
        assertEquals("", out.toString());

        Object a = new Object();
        Object b = new Object();
        Thread one = lockInOrder(a, b, "deadlocked-one");
        Thread two = lockInOrder(b, a, "deadlocked-two");
        // Waits up to ten seconds for both threads to block; findDeadlocks runs either way, and a
        // timeout shows up as a failed assertion on the report.
        long end = System.currentTimeMillis() + 10000;
        while ((one.getState() != Thread.State.BLOCKED || two.getState() != Thread.State.BLOCKED)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        dumper.findDeadlocks();
        // The stream was not reset after the empty deadlock search, which wrote nothing, so the
        // text starts with this report.
        String deadlocks = out.toString();
        assertTrue(deadlocks.startsWith("deadlock found:"));
        assertTrue(deadlocks.contains("deadlocked-one") && deadlocks.contains("deadlocked-two"));

        out.reset();
        dumper.showBusyThreads();
        assertTrue(out.toString().startsWith("Busy threads"));
        assertTrue(out.toString().contains(Thread.currentThread().getName() + ": cpuTime = "));
    }

    /** Creates two dumpers and exits. */
    public static class Exiting {
        public static void main(String[] args) {
            new ShutdownThreadDumper();
            new ShutdownThreadDumper();
        }
    }

    @Test
    public void theShutdownDumperPrintsOneDumpAtExit() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses the same java binary and classpath as this JVM, so Exiting and
        // ShutdownThreadDumper are found; stderr is merged so the whole dump appears in one
        // stream.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Exiting.class.getName()).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        // The "\A" delimiter makes the whole stream one token; reading it before waitFor keeps the
        // child from stalling on a full output pipe.
        String output = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertEquals(0, process.waitFor());
        // Splitting on the separator gives one more part than there are separators, so
        // "a====================== b" yields 2 parts and a count of 1; the output is the failure
        // message.
        assertEquals(output, 1, output.split("====================== ").length - 1);
        assertTrue(output.contains("\"ThreadDumper\""));
        assertTrue(output.contains("Busy threads"));
    }
}
