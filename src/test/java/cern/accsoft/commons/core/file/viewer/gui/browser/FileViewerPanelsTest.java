/*
 * Drives the file browser panel and the file viewer as Swing component trees built on the test
 * thread, without showing a window. Both work over a FileControllerImpl on a temporary folder
 * holding a 300-line file and two empty ones. Helpers find components by type or button text, feed
 * key releases and double clicks, and flush the event queue. Work posted with invokeLater is
 * therefore done before the next assertion.
 */
package cern.accsoft.commons.core.file.viewer.gui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.accsoft.commons.core.file.viewer.impl.FileControllerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileViewerPanelsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** All components of the given type below the container, in tree order. */
    public static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns the first button, in tree order, whose text is exactly equal; it throws
     * AssertionError when none is found.
     */
    public static AbstractButton button(Container container, String text) {
        for (AbstractButton b : find(container, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Runs what the event thread has queued, from invokeLater calls among it. */
    public static void flush() throws Exception {
        // Events run in order on the event thread, so once this empty task has run, all earlier
        // work has run too; calling it from the event thread itself would throw.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    public static void releaseKey(JTextField field, char key) {
        // The event is handed straight to the field's key listeners, not dispatched, so only
        // listeners added with addKeyListener see it.
        KeyEvent event = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, key);
        for (KeyListener l : field.getKeyListeners()) {
            l.keyReleased(event);
        }
    }

    static void doubleClick(JTable table, int row) {
        // The click lies at point 0,0, so the row comes from the selection made just before, and
        // the click count of 2 makes it a double click.
        table.setRowSelectionInterval(row, row);
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
    }

    private FileControllerImpl controllerWithFiles() throws IOException {
        File dir = folder.getRoot();
        FileWriter writer = new FileWriter(new File(dir, "numbers.txt"));
        for (int i = 1; i <= 300; i++) {
            writer.write("line " + i + "\n");
        }
        writer.close();
        // The expected rows follow ordinal string order, where uppercase comes first: row 0 is
        // ServerLog.txt and row 2 is numbers.txt.
        new FileWriter(new File(dir, "ServerLog.txt")).close();
        new FileWriter(new File(dir, "clientLog.txt")).close();
        return new FileControllerImpl(dir.getPath());
    }

    @Test
    public void theBrowserListsSearchesAndOpensFilesInClosableTabs() throws Exception {
        FileControllerImpl controller = controllerWithFiles();
        FileBrowserPanel panel = new FileBrowserPanel(controller);
        JTable table = find(panel, JTable.class).get(0);
        JTextField field = find(panel, JTextField.class).get(0);
        JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
        assertEquals(3, table.getRowCount());
        assertEquals("ServerLog.txt", table.getValueAt(0, 0));

        field.setText("SeLo");
        releaseKey(field, 'o');
        // "SeLo" leaves only ServerLog.txt, though clientLog.txt also holds "Lo".
        assertEquals(1, table.getRowCount());
        assertEquals("ServerLog.txt", table.getValueAt(0, 0));
        // Enter brings back all three rows.
        releaseKey(field, '\n');
        assertEquals(3, table.getRowCount());

        doubleClick(table, 2);
        // The tab appears only after the event queue has been flushed.
        flush();
        assertEquals(1, tabs.getTabCount());
        assertEquals("numbers.txt", tabs.getTitleAt(0));
        // Opening a file puts its name into the search field.
        assertEquals("numbers.txt", field.getText());
        Component tab = tabs.getTabComponentAt(0);
        assertTrue(tab instanceof ButtonTabComponent);
        // The tab's own "x" button removes the tab.
        button((Container) tab, "x").doClick();
        assertEquals(0, tabs.getTabCount());

        // a bracket is a character of the name
        assertEquals(0, new FileBrowserTableModel(controller).setSearchMode("Log("));
    }

    @Test
    public void theViewerModelShowsItsLinesAndKeepsAQueryWithoutMatches() {
        SortedMap<Long, String> lines = new TreeMap<Long, String>();
        lines.put(1L, "alpha");
        lines.put(2L, "beta");
        FileViewerTableModel model = new FileViewerTableModel(lines);
        // Column 0 is the line number and column 1 the text, with rows in line order.
        assertEquals("beta", model.getValueAt(1, 1));
        assertEquals(0, model.setSearchMode("gamma"));
        assertEquals(0, model.getRowCount());
        // A data refresh keeps the query, so the empty result stays empty.
        model.fireTableDataChanged();
        assertEquals(0, model.getRowCount());
        assertEquals(1, model.setSearchMode("et"));
        assertEquals(2L, model.getValueAt(0, 0));
    }

    private static long firstLine(JTable table) {
        return (Long) table.getValueAt(0, 0);
    }

    private static long lastLine(JTable table) {
        return (Long) table.getValueAt(table.getRowCount() - 1, 0);
    }

    @Test
    public void theViewerShowsMovesGrepsAndDrillsIntoTheFile() throws Exception {
        FileViewerController viewer = new FileViewerController(controllerWithFiles(), "numbers.txt", 1,
                TimeUnit.MINUTES);
        Container main = (Container) viewer.getMainComponent();
        JTable table = find(main, JTable.class).get(0);
        List<JTextField> fields = find(main, JTextField.class);
        JTextField gotoField = fields.get(0);
        JTextField grepField = fields.get(1);
        assertEquals(100, table.getRowCount());
        assertEquals(1, firstLine(table));
        assertEquals("line 100", table.getValueAt(99, 1));

        gotoField.setText("250");
        button(main, "Goto").doClick();
        // The bounds fit 100 lines on each side of the target, clipped to 1..300: Goto 250 gives
        // 150..300, Start gives 1..101 and End gives 200..300.
        assertEquals(150, firstLine(table));
        assertEquals(300, lastLine(table));
        assertEquals(250, (long) (Long) table.getValueAt(table.getSelectedRow(), 0));

        button(main, "Start").doClick();
        assertEquals(1, firstLine(table));
        assertEquals(101, lastLine(table));
        button(main, "End").doClick();
        assertEquals(200, firstLine(table));
        assertEquals(300, lastLine(table));

        table.setRowSelectionInterval(10, 10);
        grepField.setText("line 7");
        button(main, "Grep").doClick();
        flush();
        // 7, 70 to 79 and 700+ do not exist: 11 lines
        assertEquals(11, table.getRowCount());
        assertEquals(7, firstLine(table));
        assertEquals(FileViewerState.GREP, viewer.getState());

        button(main, "Clear").doClick();
        flush();
        // back at the line selected before the grep
        assertEquals(210, firstLine(table));
        assertEquals(FileViewerState.NORMAL, viewer.getState());

        button(main, "Grep").doClick();
        flush();
        doubleClick(table, 1);
        assertEquals(FileViewerState.GREP_DRILL, viewer.getState());
        assertEquals(1, firstLine(table));
        assertEquals(170, lastLine(table));
    }
}
