/*
 * Builds a vertically split Swing panel. The top half lists the controller's files in a table with
 * a name search field beneath it, and the bottom half holds one tab per opened file. Each key
 * release in the field runs a search through the table model's search mode and colours the field
 * by whether anything matched, while Enter returns the model to the full list. Double-clicking a
 * row creates a FileViewerController for that file and shows its component in a new tab headed by
 * a ButtonTabComponent. All components are created once in the constructor, and the listeners work
 * through the fields set during that build.
 */
package cern.accsoft.commons.core.file.viewer.gui.browser;

import cern.accsoft.commons.core.file.viewer.FileController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FileBrowserPanel extends JPanel {

    /**
     * Placeholder text shown while the field is empty and unfocused; focusGained compares against
     * it literally to decide whether to clear the field.
     */
    private static final String INITIAL_TEXT = "Type here to search or select from list above!";

    private static final long serialVersionUID = 2485936196172433312L;

    /**
     * Field background used when a search finds no file; MATCH is used in every other case.
     */
    private static final Color NO_MATCH = new Color(0xfe, 0xbc, 0xab);

    private static final Color MATCH = new Color(0xb1, 0xfb, 0x7b);

    private JPanel fileViewersPanel;

    /**
     * Created on first use by getTitleLabel.
     */
    private JLabel titleLabel = null;

    private FileController controller;

    private JTable table;

    private JTextField fileNameTextField;

    private FileBrowserTableModel tableModel;

    /**
     * Receives one tab per double-clicked file; it must exist before any click, which init
     * ensures.
     */
    private JTabbedPane fileViewersTabbedPane;

    /**
     * Constructs the panel with a file controller
     * 
     * @param controller the controller providing the files this panel shows
     */
    public FileBrowserPanel(FileController controller) {
        this.controller = controller;
        this.init();
    }

    /**
     * initialize the panel
     */
    private void init() {
        this.setLayout(new BorderLayout(0, 0));

        // getFileViewersPanel already stores the panel in this field, so this assignment stores
        // the same object again.
        this.fileViewersPanel = this.getFileViewersPanel();

        JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, this.getFileListPanel(),
                this.fileViewersPanel);
        splitpane.setOneTouchExpandable(true);
        // The divider starts 250 pixels from the top; a resize weight of 0.5 gives each half an
        // equal share of any size change.
        splitpane.setDividerLocation(250);
        splitpane.setResizeWeight(0.5);
        this.add(splitpane, BorderLayout.CENTER);
    }

    private JPanel getFileViewersPanel() {
        this.fileViewersPanel = new JPanel(new BorderLayout());

        this.fileViewersTabbedPane = new JTabbedPane();

        this.fileViewersPanel.add(this.fileViewersTabbedPane, BorderLayout.CENTER);
        return this.fileViewersPanel;
    }

    private JPanel getFileListPanel() {
        JPanel loggerPanel = new JPanel();
        loggerPanel.setLayout(new BorderLayout());

        // Title above, file table in the centre, search field below.
        loggerPanel.add(this.getTitleLabel(), BorderLayout.NORTH);
        loggerPanel.add(this.getTablePanel(), BorderLayout.CENTER);
        loggerPanel.add(this.getFileOperationsPanel(), BorderLayout.SOUTH);

        return loggerPanel;
    }

    private JPanel getFileOperationsPanel() {
        JPanel fileOperationsPanel = new JPanel();
        fileOperationsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        Box hbox = Box.createHorizontalBox();

        hbox.add(Box.createHorizontalGlue());

        this.fileNameTextField = new JTextField();
        this.fileNameTextField.setText(INITIAL_TEXT);
        this.fileNameTextField.setPreferredSize(new Dimension(300, 20));
        // Starts green because the placeholder is not a query and no search has run.
        this.fileNameTextField.setBackground(MATCH);

        JLabel label = new JLabel("File name");
        label.setLabelFor(this.fileNameTextField);

        this.fileNameTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // remove the initial text.
                if (INITIAL_TEXT.equals(FileBrowserPanel.this.fileNameTextField.getText())) {
                    FileBrowserPanel.this.fileNameTextField.setText("");
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                // restore initial text on focus lost.
                if (FileBrowserPanel.this.fileNameTextField.getText().length() == 0) {
                    FileBrowserPanel.this.fileNameTextField.setText(INITIAL_TEXT);
                }
            }

        });

        this.fileNameTextField.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // For Enter, getKeyChar is '\n', which equals VK_ENTER. Every other released key,
                // including Shift or the arrow keys, takes the default branch and reruns the
                // search with the field's current text.
                switch (e.getKeyChar()) {
                case KeyEvent.VK_ENTER:
                    // normal mode
                    FileBrowserPanel.this.tableModel.setNormalMode();
                    FileBrowserPanel.this.fileNameTextField.setBackground(MATCH);
                    break;
                default:
                    // search mode
                    int size = FileBrowserPanel.this.tableModel
                            .setSearchMode(FileBrowserPanel.this.fileNameTextField.getText());

                    // An empty query builds a pattern that matches every name, so size is the full
                    // count. With zero matches the model's match set is empty and the table shows
                    // every file again, with only the red background showing the miss.
                    if (size == 0) {
                        FileBrowserPanel.this.fileNameTextField.setBackground(NO_MATCH);
                    } else {
                        FileBrowserPanel.this.fileNameTextField.setBackground(MATCH);
                    }
                    break;
                }
                // The model's override reloads the file list from the controller and, while a
                // match set exists, reruns the stored query before the table redraws.
                FileBrowserPanel.this.tableModel.fireTableDataChanged();
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });

        hbox.add(label);
        hbox.add(this.fileNameTextField);

        hbox.add(Box.createHorizontalGlue());

        hbox.add(Box.createHorizontalStrut(5));
        fileOperationsPanel.add(hbox);

        return fileOperationsPanel;
    }

    private Component getTablePanel() {
        this.table = new JTable();
        // Single selection makes getSelectedRow identify the one row that was double-clicked.
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.tableModel = new FileBrowserTableModel(this.controller);

        this.table.setModel(this.tableModel);

        // Ask to be notified of selection changes.
        ListSelectionModel rowSM = this.table.getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
            }
        });

        this.table.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // The first click of a double-click has already selected the row, so the selection
                // is read here.
                if (event.getClickCount() == 2) {
                    int index = FileBrowserPanel.this.table.getSelectedRow();
                    // getSelectedRow returns -1 when no row is selected, and then nothing opens.
                    if (index >= 0) {
                        // Column 0 holds the file name. No row sorter is set, so the view row
                        // index equals the model row index.
                        String fileName = (String) FileBrowserPanel.this.tableModel.getValueAt(index, 0);

                        // Each double-click builds a new viewer and tab, even for a file that
                        // already has one open.
                        FileViewerController viewer = new FileViewerController(FileBrowserPanel.this.controller,
                                fileName, 30, TimeUnit.MINUTES);

                        // set the file name in the text
                        FileBrowserPanel.this.fileNameTextField.setText(fileName);
                        FileBrowserPanel.this.fileNameTextField.setBackground(MATCH);

                        // The tab count before adding is the new tab's index: with 2 tabs open,
                        // the new one lands at index 2 and is then given its header and selected.
                        int count = FileBrowserPanel.this.fileViewersTabbedPane.getTabCount();
                        // create a panel and add a new tab
                        FileBrowserPanel.this.fileViewersTabbedPane.add(fileName, viewer.getMainComponent());
                        FileBrowserPanel.this.fileViewersTabbedPane.setTabComponentAt(count,
                                new ButtonTabComponent(FileBrowserPanel.this.fileViewersTabbedPane));
                        FileBrowserPanel.this.fileViewersTabbedPane.setSelectedIndex(count);
                    }
                }
            }
        });
        JScrollPane pane = new JScrollPane(this.table);

        return pane;
    }

    private JLabel getTitleLabel() {
        // Built once and reused on any later call.
        if (this.titleLabel == null) {
            this.titleLabel = new JLabel("Double click to open a file from here");
            this.titleLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

            this.titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        }

        return this.titleLabel;
    }
}
