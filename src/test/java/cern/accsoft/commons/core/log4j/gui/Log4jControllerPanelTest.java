/*
 * Drives Log4jControllerPanel through its Swing components. Selecting a table row fills the name
 * field and level combo, and "Set Level" changes that logger. Typing in the name field narrows the
 * table, and Enter brings back every row. The appender buttons attach and detach FILE, "Undo All"
 * reverts, and the lower appender table with its own level combo sets CONSOLE's threshold. Button
 * lookup, key events, component search and flushing come from FileViewerPanelsTest helpers, and
 * log4j is reset before and after each test.
 */
package cern.accsoft.commons.core.log4j.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cern.accsoft.commons.core.file.viewer.gui.browser.FileViewerPanelsTest;
import cern.accsoft.commons.core.log4j.Log4jControllerImpl;
import cern.accsoft.commons.core.log4j.Log4jControllerImplTest;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Log4jControllerPanelTest {

    @Before
    @After
    public void reset() {
        Log4jControllerImplTest.resetLog4j();
    }

    /**
     * Loops over the view's row count but reads the model with the same index, so it relies on
     * view and model rows lining up; column -1 is what the panel's model returns for the row's
     * name, compared as a string.
     */
    private static int rowOf(JTable table, String name) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (name.equals(table.getModel().getValueAt(row, -1).toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Matches items by toString because the combo is raw and may hold level objects rather than
     * strings.
     */
    private static void select(JComboBox combo, String item) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (item.equals(combo.getItemAt(i).toString())) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /**
     * Flushing after the click lets the work triggered by the button finish before the caller
     * asserts on it.
     */
    private static void click(Log4jControllerPanel panel, String button) throws Exception {
        FileViewerPanelsTest.button(panel, button).doClick();
        FileViewerPanelsTest.flush();
    }

    @Test
    public void thePanelShowsAndChangesLoggersAndAppenders() throws Exception {
        Logger logger = Logger.getLogger("test.panel.logger");
        Log4jControllerImpl controller = new Log4jControllerImpl();
        Log4jControllerPanel panel = new Log4jControllerPanel(controller);
        JTable table = panel.getTable();
        JTextField name = panel.getLoggerNameTextField();
        assertEquals(controller.listLoggers().size(), table.getRowCount());

        int row = rowOf(table, "test.panel.logger");
        // Selecting the row is what copies the logger's name into the text field and its level
        // into the level combo.
        table.setRowSelectionInterval(row, row);
        assertEquals("test.panel.logger", name.getText());
        assertEquals("OFF", panel.getLoggerLevelComboBox().getSelectedItem());

        select(panel.getLoggerLevelComboBox(), "ERROR");
        click(panel, "Set Level");
        assertSame(Level.ERROR, logger.getLevel());

        name.setText("test.panel");
        // The panel filters on key release, so setting the text alone changes nothing; after the
        // release only one logger matches "test.panel".
        FileViewerPanelsTest.releaseKey(name, 'l');
        assertEquals(1, table.getRowCount());
        // Enter brings back the full list of loggers.
        FileViewerPanelsTest.releaseKey(name, '\n');
        assertEquals(controller.listLoggers().size(), table.getRowCount());

        // The appender buttons act on the logger named in the text field, not on the selected row.
        name.setText("test.panel.logger");
        select(panel.getAppendersComboBox(), "FILE");
        click(panel, "Add appender");
        assertNotNull(logger.getAppender("FILE"));
        click(panel, "Remove appender");
        assertNull(logger.getAppender("FILE"));
        // FILE is added again so that "Undo All" has an attachment to remove.
        click(panel, "Add appender");

        click(panel, "Undo All");
        assertNull(logger.getLevel());
        assertNull(logger.getAppender("FILE"));
        click(panel, "Refresh All");
        assertEquals(controller.listLoggers().size(), table.getRowCount());

        // the appender panel below sets thresholds
        JTable appenders = FileViewerPanelsTest.find(panel, JTable.class).get(1);
        int console = rowOf(appenders, "CONSOLE");
        appenders.setRowSelectionInterval(console, console);
        JComboBox appenderLevel = FileViewerPanelsTest.find(panel, JComboBox.class).get(2);
        select(appenderLevel, "WARN");
        // "Set level" in lower case is the appender panel's button, distinct from the logger
        // panel's "Set Level".
        click(panel, "Set level");
        AppenderSkeleton appender = (AppenderSkeleton) Logger.getRootLogger().getAppender("CONSOLE");
        assertSame(Level.WARN, appender.getThreshold());
    }
}
