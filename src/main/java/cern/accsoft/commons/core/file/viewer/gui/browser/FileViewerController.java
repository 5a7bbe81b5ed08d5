/*
 * Builds and drives a Swing viewer over one file opened through a FileController, showing a window
 * of numbered lines in a table that it refills or extends on demand. The constructor opens the
 * file and keeps its id, and every later call to the FileController passes that id.
 * getMainComponent builds the panel lazily and loads the first 100 lines. Jumps, paging and grep
 * each replace or extend the table model, then scroll the table. A mode field moves between
 * NORMAL, GREP and GREP_DRILL and sets what a double-click does; the cell renderer reads it to
 * colour rows.
 */
package cern.accsoft.commons.core.file.viewer.gui.browser;

import cern.accsoft.commons.core.file.FileGrepMode;
import cern.accsoft.commons.core.file.viewer.FileController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The controller for the fileviewer GUI.
 */
public class FileViewerController {

    private static final Log LOGGER = LogFactory.getLog(FileViewerController.class);

    /**
     * Package-visible so the cell renderer can use MATCH as the row background while a grep result
     * is shown.
     */
    static final Color NO_MATCH = new Color(254, 188, 171);
    static final Color MATCH = new Color(177, 251, 123);

    private FileController controller;

    /**
     * Handle returned by openFile; every FileController call in this class passes it.
     */
    private int fileId;

    private JPanel mainPanel;

    private JTable fileViewer;

    private FileViewerTableModel fileViewerTableModel;

    private JButton grepButton;

    private JTextField grepTextField;

    private JButton clearGrepButton;

    /**
     * Line number saved by rememberLine just before a grep, so clearGrep can go back to it; it
     * stays null until the first grep.
     */
    private Long lineNumber;

    private JScrollPane fileViewerScrollPane;

    /**
     * Current browsing state; grepFile sets GREP, a double-click on a match sets GREP_DRILL, and
     * clearGrep sets NORMAL.
     */
    private FileViewerState mode;

    private JTextField gotoLineEdit;

    private JButton gotoLineButton;

    private List<FileViewerMemento> states;

    private JButton gotoEndButton;

    private JButton gotoBeginButton;

    private List<FileViewerMemento> historyList;

    private JComboBox historyComboBox;

    private JButton pageDownButton;

    private JButton pageUpButton;

    public FileViewerController(FileController controller, String fileNameToOpen, long time, TimeUnit timeUnit) {
        this.controller = controller;
        // The file is opened here with the given time and unit, before any widget exists, so a
        // failure in openFile stops the controller from being built.
        this.fileId = controller.openFile(fileNameToOpen, time, timeUnit);
        mode = FileViewerState.NORMAL;
        historyList = new ArrayList<FileViewerMemento>();
    }

    public Component getMainComponent() {
        if (mainPanel == null) {
            // Built on first request only, so repeated calls return the same panel and the file's
            // first lines are loaded once.
            mainPanel = createMainPanel();
        }

        return mainPanel;
    }

    private JPanel createCommonButtonsPanel() {
        // Components go left to right in the order added, which fixes the toolbar order: goto,
        // paging, start/end, then grep.
        JPanel commonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        commonPanel.add(getGoToLineEdit());
        commonPanel.add(getGoToLineButton());

        commonPanel.add(getPageUpButton());
        commonPanel.add(getPageDownButton());

        commonPanel.add(getGotoBeginButton());
        commonPanel.add(getGotoEndButton());
        commonPanel.add(getGrepEdit());

        commonPanel.add(getGrepButton());
        commonPanel.add(getClearButton());

        return commonPanel;
    }

    private Component getHistoryComboBox() {
        if (historyComboBox == null) {
            historyComboBox = new JComboBox();
        }

        return historyComboBox;
    }

    private Component getGotoEndButton() {
        if (gotoEndButton == null) {
            gotoEndButton = new JButton("End");
            // Mnemonic lets the button fire with the platform's modifier key plus E.
            gotoEndButton.setMnemonic('e');
            gotoEndButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    gotoEnd();
                }
            });
        }

        return gotoEndButton;
    }

    private void gotoEnd() {
        // The line count is used as the number of the last line, so the jump lands on the file's
        // final line.
        gotoLine(controller.getLineCount(fileId));
    }

    private Component getGotoBeginButton() {
        if (gotoBeginButton == null) {
            gotoBeginButton = new JButton("Start");
            gotoBeginButton.setMnemonic('s');
            gotoBeginButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    gotoStart();
                }
            });
        }

        return gotoBeginButton;
    }

    private void gotoStart() {
        // Line numbering starts at 1 here, matching the first-line fallback in clearGrep.
        gotoLine(1);
    }

    private void gotoLine(long lineNr) {
        // Asks for the lines around lineNr with 100 as the count; if nothing comes back, the table
        // and scroll position stay as they were and no feedback is shown.
        SortedMap<Long, String> lines = controller.getAdjacentLines(fileId, lineNr, 100);
        System.out.println("Going to line " + lineNr);
        if (!lines.isEmpty()) {
            System.out.println("Returned lines " + lines.firstKey() + " to " + lines.lastKey());
            fileViewerTableModel.setLines(lines);
            centerViewOnLine(lineNr);
        }
    }

    private Component getGoToLineButton() {
        if (gotoLineButton == null) {
            gotoLineButton = new JButton("Goto");
            gotoLineButton.setMnemonic('t');
            gotoLineButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    gotoLine();
                }
            });
        }

        return gotoLineButton;
    }

    /**
     * The field turns red when it holds no whole number or no lines come back, and green when the
     * line is shown.
     */
    private void gotoLine() {

        long lineNr;
        try {
            // Long.valueOf also accepts a leading sign, so "-5" parses; centerViewOnLine then does
            // nothing for a number that is not positive.
            lineNr = Long.valueOf(gotoLineEdit.getText());
        } catch (NumberFormatException e) {
            gotoLineEdit.setBackground(Color.red);
            return;
        }
        SortedMap<Long, String> lines = controller.getAdjacentLines(fileId, lineNr, 100);
        if (lines.isEmpty()) {
            gotoLineEdit.setBackground(Color.red);
        } else {
            fileViewerTableModel.setLines(lines);
            centerViewOnLine(lineNr);
            gotoLineEdit.setBackground(Color.green);
        }

    }

    private Component getGoToLineEdit() {
        if (gotoLineEdit == null) {
            gotoLineEdit = new JTextField("100");
            gotoLineEdit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    gotoLine();
                }
            });
            gotoLineEdit.setPreferredSize(new Dimension(70, 20));
        }

        return gotoLineEdit;
    }

    private Component getClearButton() {
        if (clearGrepButton == null) {
            clearGrepButton = new JButton("Clear");
            clearGrepButton.setMnemonic('c');
            clearGrepButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The grep is cleared in a later event-queue task, after the click has been
                    // handled, rather than inside the listener.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            clearGrep();
                        }
                    });
                }

            });
        }

        return clearGrepButton;
    }

    private Component getGrepButton() {
        if (grepButton == null) {
            grepButton = new JButton("Grep");
            grepButton.setMnemonic('g');
            grepButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            grepFile();
                        }
                    });
                }

            });
        }

        return grepButton;
    }

    private Component getGrepEdit() {
        if (grepTextField == null) {
            grepTextField = new JTextField("Grep file here");
            // Pressing Enter in the field greps at once, while the Grep button defers the same
            // call through invokeLater.
            grepTextField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    grepFile();
                }
            });
            grepTextField.setPreferredSize(new Dimension(200, 20));
        }

        return grepTextField;
    }

    private Component getPageDownButton() {
        if (pageDownButton == null) {
            pageDownButton = new JButton("Page Down");
            pageDownButton.setMnemonic('d');
            pageDownButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            pageDown();
                        }
                    });
                }

            });
        }

        return pageDownButton;
    }

    private void pageDown() {

        int rowsInView = getRowsInView();
        System.out.println("Rows in view: " + rowsInView);
        int lastVisible = this.getLastVisibleRowId();
        long lastVisibleLine = getLineNumberAtRow(lastVisible);
        if (this.fileViewerTableModel.getLastLineNumber() < lastVisibleLine + rowsInView) {
            // we are at the end of the model, so need to add some lines at the end...
            int numberOfLines = 200;
            SortedMap<Long, String> lines = controller.getLines(fileId, this.fileViewerTableModel.getLastLineNumber(),
                    numberOfLines);
            if (lines.size() > 0) {
                this.fileViewerTableModel.addLines(lines);
            }
        }

        // The target row is capped at the model's row count so a short file does not scroll past
        // the loaded rows.
        showCell(Math.min(lastVisible + rowsInView, fileViewerTableModel.getRowCount()), 0);
    }

    private void pageUp() {

        int rowsInView = getRowsInView();
        System.out.println("Rows in view: " + rowsInView);
        int firstVisible = this.getFirstVisibleRowId();
        long firstVisibleLine = getLineNumberAtRow(firstVisible);

        // if paging up would go past the first line loaded in the model
        if (this.fileViewerTableModel.getFirstLineNumber() > firstVisibleLine - rowsInView) {
            // we are at the beginning of the model, so need to add some lines at the beginning...
            int numberOfLines = 200;
            // The count is passed negated, which asks getLines for the block that reaches back
            // from the model's first loaded line.
            SortedMap<Long, String> lines = controller.getLines(fileId, this.fileViewerTableModel.getFirstLineNumber(),
                    -numberOfLines);
            if (lines.size() > 0) {
                this.fileViewerTableModel.addLines(lines);
            }
        }

        // The row for firstVisibleLine is looked up again after addLines, because rows added at
        // the top shift its row index. The result is floored at 0.
        this.showCell(Math.max(fileViewerTableModel.getRowNumberFromLine(firstVisibleLine) - rowsInView, 0), 0);
    }

    private int getRowsInView() {
        Rectangle rect = this.fileViewer.getVisibleRect();
        // Visible height divided by row height, truncated; for example, 485 px at 16 px per row
        // gives 30.
        return (int) (rect.getHeight() / this.fileViewer.getRowHeight());
    }

    private Component getPageUpButton() {
        if (pageUpButton == null) {
            pageUpButton = new JButton("Page Up");
            pageUpButton.setMnemonic('u');
            pageUpButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            pageUp();
                        }
                    });
                }

            });
        }

        return pageUpButton;
    }

    private JPanel createMainPanel() {
        // The model starts with an empty map and is filled with the first 100 lines further down,
        // once the table and scroll pane exist.
        this.fileViewerTableModel = new FileViewerTableModel(new TreeMap<Long, String>());
        fileViewer = new JTable(fileViewerTableModel);
        fileViewer.setShowGrid(false);
        fileViewer.setRowMargin(0);
        // Cells of class String are drawn by a renderer that holds this controller, so it can read
        // the current mode on every paint.
        fileViewer.setDefaultRenderer(String.class, new FileViewerTableCellRenderer(this));
        fileViewer.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent event) {
            }

            @Override
            public void mousePressed(MouseEvent event) {
            }

            @Override
            public void mouseExited(MouseEvent event) {
            }

            @Override
            public void mouseEntered(MouseEvent event) {
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    // A double-click drills down only while grep results are shown; in NORMAL or
                    // GREP_DRILL mode it does nothing.
                    if (mode.equals(FileViewerState.GREP)) {
                        System.out.println("Event fired - showing the lines around grep");
                        int oldRowId = fileViewer.getSelectedRow();
                        long lineNr = getLineNumberAtRow(oldRowId);
                        System.out.println("Row: " + oldRowId + " line: " + lineNr);
                        // No selected row gives -1, so the reload is skipped and the mode stays
                        // GREP.
                        if (oldRowId >= 0) {
                            SortedMap<Long, String> lines = controller.getAdjacentLines(fileId, lineNr, 100);
                            System.out.println("Lines around grep: " + lines.size());
                            fileViewerTableModel.setLines(lines);
                            centerViewOnLine(lineNr);
                            // Leaving GREP mode turns off the match colouring and stops further
                            // double-clicks from drilling again until the next grep.
                            mode = FileViewerState.GREP_DRILL;
                        }

                    }
                }
            }
        });

        mainPanel = new JPanel(new BorderLayout());

        fileViewerScrollPane = new JScrollPane(fileViewer);

        fileViewerScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent event) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                    }

                });
            }
        });

        mainPanel.add(fileViewerScrollPane, BorderLayout.CENTER);

        // First block of 100 lines, so the viewer shows content as soon as the panel is built.
        SortedMap<Long, String> lines = controller.getNextLines(fileId, 100);
        fileViewerTableModel.setLines(lines);

        // Column 0 holds the line number, so it is kept narrow and the text column gets the rest
        // of the width.
        fileViewer.getColumnModel().getColumn(0).setMaxWidth(50);

        JTextField editorTextField = new JTextField();
        editorTextField.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent event) {
            }

            @Override
            public void mousePressed(MouseEvent event) {
            }

            @Override
            public void mouseExited(MouseEvent event) {
            }

            @Override
            public void mouseEntered(MouseEvent event) {
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // Button 3 is the right mouse button; the popup offers to grep for whatever text
                // is selected in the cell editor.
                if (event.getButton() == 3) {
                    final String text = ((JTextField) event.getSource()).getSelectedText();
                    System.out.println(text);
                    JPopupMenu popup = new JPopupMenu();
                    JMenuItem menuItem = new JMenuItem("Grep for: " + text);
                    menuItem.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            // The selection is copied into the grep field first, because grepFile
                            // reads its pattern from that field.
                            grepTextField.setText(text);
                            grepFile();

                        }
                    });
                    popup.add(menuItem);
                    popup.show((JTextField) event.getSource(), event.getX(), event.getY());
                }

            }
        });

        // Cells in the text column open a plain text field when edited, which is where the
        // right-click grep popup is available.
        fileViewer.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(editorTextField));

        mainPanel.add(createCommonButtonsPanel(), BorderLayout.SOUTH);

        return mainPanel;
    }

    private void centerViewOnLine(long lineNr) {
        if (lineNr > 0) {
            // now need to work out which row id to display in the middle to show the line
            int rowId = fileViewerTableModel.getRowNumberFromLine(lineNr);
            System.out.println("New row:" + rowId);
            if (rowId >= 0) {
                int numberOfRows = getRowsInView();
                // Example: 20 rows in view and target row 50 (over 10), so row 60 is scrolled into
                // view. Scrolling down to it puts row 60 at the bottom edge and leaves row 50 near
                // the middle. Rows at or below half a view are scrolled to directly, and the
                // target is capped at the last row.
                int centeredRow = rowId;
                if (rowId > numberOfRows / 2) {
                    centeredRow = Math.min(rowId + numberOfRows / 2, fileViewerTableModel.getRowCount() - 1);
                } else {
                    centeredRow = rowId;
                }
                System.out.println("Centered on: " + centeredRow);
                showCell(centeredRow, 0);
                // The requested line itself is selected, not the row used for scrolling, so the
                // highlight marks the line that was asked for.
                fileViewer.setRowSelectionInterval(rowId, rowId);
            }
        }
    }

    private void showCell(int row, int column) {
        // The rectangle includes cell spacing; scrollRectToVisible lets the enclosing scroll pane
        // move just far enough to show it.
        Rectangle rect = fileViewer.getCellRect(row, column, true);
        System.out.println(rect);
        fileViewer.scrollRectToVisible(rect);
        System.out.println(fileViewer.getVisibleRect());
    }

    private void grepFile() {
        try {
            // Runs before the model is replaced, while the rows still show normal lines, so
            // clearGrep can return to this position.
            rememberLine();
            SortedMap<Long, String> lines = controller.grep(fileId, grepTextField.getText(), FileGrepMode.SIMPLE);
            System.out.println("Grep :" + lines.size());
            fileViewerTableModel.setLines(lines);

            mode = FileViewerState.GREP;
            if (lines.size() > 0) {
                // The view jumps to the last match and selects it; with no matches the table is
                // simply left empty in GREP mode.
                showCell(lines.size() - 1, 0);
                fileViewer.setRowSelectionInterval(lines.size() - 1, lines.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Exception", e);
            }
            JOptionPane.showMessageDialog(mainPanel, "Exception while refreshing table", "Error",
                    JOptionPane.YES_OPTION);

        }
    }

    private void rememberLine() {
        int rowId = fileViewer.getSelectedRow();
        // With nothing selected, the top visible row is used instead; if the table is empty that
        // is also -1, and lineNumber is stored as -1.
        if (rowId == -1) {
            rowId = getFirstVisibleRowId();
        }
        lineNumber = getLineNumberAtRow(rowId);
    }

    private void clearGrep() {
        mode = FileViewerState.NORMAL;
        if (lineNumber != null) {
            fileViewerTableModel.setLines(controller.getLines(fileId, lineNumber, 100));
        } else {
            fileViewerTableModel.setLines(controller.getLines(fileId, 1, 100));
        }
    }

    private int getFirstVisibleRowId() {
        JViewport viewport = fileViewerScrollPane.getViewport();
        Rectangle viewRect = viewport.getViewRect();
        // rowAtPoint at the top pixel of the viewport; it returns -1 when no row lies there, for
        // example in an empty table.
        return fileViewer.rowAtPoint(new Point(0, viewRect.y));
    }

    private int getLastVisibleRowId() {
        JViewport viewport = fileViewerScrollPane.getViewport();
        Rectangle viewRect = viewport.getViewRect();
        // Uses the last pixel inside the viewport (height minus 1), since y plus height is the
        // first pixel below it.
        return fileViewer.rowAtPoint(new Point(0, viewRect.y + viewRect.height - 1));
    }

    private long getLineNumberAtRow(int rowId) {
        if (rowId >= 0) {
            // Column 0 of the model holds the file line number as a Long; -1 stands for "no row".
            return (Long) fileViewerTableModel.getValueAt(rowId, 0);
        }
        return -1;

    }

    /**
     * Package-visible so the cell renderer can pick background colours from the current mode.
     */
    FileViewerState getState() {
        return mode;
    }
}
