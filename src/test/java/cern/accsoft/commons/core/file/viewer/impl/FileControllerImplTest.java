/*
 * Checks the file controller, which is confined to one base directory and serves plain files there
 * by name. Each opened file gets an int id that lapses after the given time. Lines are numbered
 * from 1 and read forward with a cursor, as ranges going forward or back, or as a window around a
 * line. Text is searched in simple, regular-expression or camel mode, in one file or in several.
 * The tests also cover paths outside the base, unknown ids, and whether open files keep the JVM
 * alive.
 */
package cern.accsoft.commons.core.file.viewer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.commons.core.file.FileGrepMode;
import cern.accsoft.commons.core.file.viewer.FileInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileControllerImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each line is written with "\n", so the file sizes below count one byte per line ending.
     */
    static void write(File file, String... lines) throws IOException {
        FileWriter writer = new FileWriter(file);
        for (String line : lines) {
            writer.write(line + "\n");
        }
        writer.close();
    }

    /**
     * Returns just the line numbers, in order, for compact assertions.
     */
    private static List<Long> keys(SortedMap<Long, String> lines) {
        return new ArrayList<Long>(lines.keySet());
    }

    @Test
    public void filesOfTheDirectoryAreListedOpenedReadAndSearched() throws IOException {
        File dir = folder.newFolder("logs");
        write(new File(dir, "server.log"), "one", "two FileControllerImpl", "three", "four", "five", "six", "seven");
        write(new File(dir, "client.log"), "alpha", "beta");
        write(new File(dir, "notes.txt"), "x");
        // The subdirectory does not show up in the list.
        new File(dir, "sub").mkdir();
        FileControllerImpl controller = new FileControllerImpl(dir.getPath());

        List<String> names = new ArrayList<String>();
        for (FileInfo info : controller.getFileList()) {
            names.add(info.getName());
        }
        assertEquals(Arrays.asList("client.log", "notes.txt", "server.log"), names);
        // The first file by name is client.log, "alpha\n" plus "beta\n": 6 + 5 = 11 bytes.
        assertEquals(11, controller.getFileList().first().getSize());

        int id = controller.openFile("server.log", 1, TimeUnit.MINUTES);
        assertEquals(Arrays.asList("one", "two FileControllerImpl"),
                new ArrayList<String>(controller.getNextLines(id, 2).values()));
        assertEquals(Arrays.asList(3L, 4L), keys(controller.getNextLines(id, 2)));
        assertEquals(Arrays.asList(2L, 3L, 4L), keys(controller.getLines(id, 2, 3)));
        assertEquals(Arrays.asList(3L, 4L, 5L), keys(controller.getLines(id, 5, -3)));
        assertEquals(Arrays.asList(1L, 2L), keys(controller.getLines(id, 2, -5)));
        assertEquals(Arrays.asList(6L, 7L), keys(controller.getLines(id, 6, 10)));
        // getAdjacentLines(line, span): 4 with 2 gives 2..6, and 2 with 2 is clipped to 1..4.
        assertEquals(Arrays.asList(2L, 3L, 4L, 5L, 6L), keys(controller.getAdjacentLines(id, 4, 2)));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), keys(controller.getAdjacentLines(id, 2, 2)));
        assertEquals(7, controller.getLineCount(id));

        // Simple mode matches a substring: "v" is in "five" and "seven".
        assertEquals(Arrays.asList(5L, 7L), keys(controller.grep(id, "v", FileGrepMode.SIMPLE)));
        assertEquals(Arrays.asList(4L, 5L), keys(controller.grep(id, "f.*", FileGrepMode.REGEXP)));
        // Camel mode matches the capital humps: Fi, Co, Im of FileControllerImpl.
        assertEquals(Arrays.asList(2L), keys(controller.grep(id, "FiCoIm", FileGrepMode.CAMEL)));
        // "*" matches anything, so "*n" finds each line holding an "n": one, the "Controller" line
        // and seven.
        assertEquals(Arrays.asList(1L, 2L, 7L), keys(controller.grep(id, "*n", FileGrepMode.CAMEL)));

        // The pattern is matched against names, and the result maps each name to its new id.
        Map<String, Integer> logs = controller.openFiles(".*\\.log", 1, TimeUnit.MINUTES);
        assertEquals(2, logs.size());
        assertTrue(controller.openFiles("nothing", 1, TimeUnit.MINUTES).isEmpty());
        Map<Integer, SortedMap<Long, String>> found = controller.grepFiles("a", FileGrepMode.SIMPLE,
                logs.get("client.log"), logs.get("server.log"));
        assertEquals(Arrays.asList(1L, 2L), keys(found.get(logs.get("client.log"))));
        // A file without matches still has an entry, holding an empty map.
        assertTrue(found.get(logs.get("server.log")).isEmpty());

        // Only the listed ids are closed; server.log opened by openFiles stays usable.
        controller.closeFiles(id, logs.get("client.log"));
        assertEquals(7, controller.getLineCount(logs.get("server.log")));
        assertRefused(controller, id);
    }

    private static void assertRefused(FileControllerImpl controller, int id) {
        try {
            controller.getLineCount(id);
            fail("file " + id + " is not open");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void whatLiesOutsideTheBaseOrIsNotOpenIsRefused() throws IOException {
        File dir = folder.newFolder("base");
        write(new File(folder.getRoot(), "secret.txt"), "s");
        write(new File(dir, "a.txt"), "a");
        FileControllerImpl controller = new FileControllerImpl(dir.getPath());
        // A path leaving the base and a missing file are refused the same way.
        for (String name : new String[] { "../secret.txt", "missing.txt" }) {
            try {
                controller.openFile(name, 1, TimeUnit.MINUTES);
                fail(name + " is refused");
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new FileControllerImpl(new File(dir, "a.txt").getPath());
            fail("the base must be a directory");
        } catch (IllegalArgumentException expected) {
        }
        assertRefused(controller, 12345);

        int id = controller.openFile("a.txt", 1, TimeUnit.MINUTES);
        try {
            controller.getLines(id, 0, 1);
            fail("lines start at 1");
        } catch (IllegalArgumentException expected) {
        }

        // a file closes itself after its time
        int shortLived = controller.openFile("a.txt", 10, TimeUnit.MILLISECONDS);
        long end = System.currentTimeMillis() + 10000;
        boolean closed = false;
        // Polls until the short-lived id is refused; the ten-second deadline keeps a failure from
        // hanging.
        while (!closed && System.currentTimeMillis() < end) {
            try {
                controller.getLineCount(shortLived);
            } catch (IllegalArgumentException expected) {
                closed = true;
            }
        }
        assertTrue(closed);
    }

    /** Opens a file that closes itself soon, then returns. */
    public static class OpenAndReturn {
        public static void main(String[] args) {
            new FileControllerImpl(args[0]).openFile("a.txt", 100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void theControllerAndItsFilesLetTheJvmExit() throws Exception {
        File dir = folder.newFolder("exit");
        write(new File(dir, "a.txt"), "a");
        // The java launcher of the running JRE, with the same class path, so the child sees the
        // same classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                OpenAndReturn.class.getName(), dir.getPath()).inheritIO().start();
        boolean exited = process.waitFor(20, TimeUnit.SECONDS);
        // Kills the child if it hung, so no process is left behind; the assertion after it decides
        // the result.
        process.destroyForcibly();
        assertTrue(exited);
    }
}
