/*
 * Builds a Swing panel for looking at log4j loggers in a table, filtering them by typing, and
 * changing a logger's level or attaching and detaching appenders through a Log4jController. The
 * constructor runs init, which builds the table with its model and renderer, a row of operation
 * controls, an AppenderJPanel under a split, and a Refresh/Undo row. Each action button reads the
 * logger name field and combo selections, calls the controller, then calls loggerChanged so the
 * table model marks the name and reloads. The field and table share state: selecting a row copies
 * its name and level into the controls, and typing in the field puts the model into search mode.
 * Controller errors are logged and shown in an error dialog.
 */
package cern.accsoft.commons.core.log4j.gui;

import cern.accsoft.commons.core.log4j.AppenderInfo;
import cern.accsoft.commons.core.log4j.Log4jController;
import cern.accsoft.commons.core.log4j.Log4jGuiController;
import cern.accsoft.commons.core.log4j.LoggerInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;

/**
 * <p>
 * Log4jControllerPanel.
 * <p>
 * 
 * Panel to change levels and appenders.
 * 
 */
public class Log4jControllerPanel extends JPanel implements Log4jGuiController {

	/**
	 * Shown while the name field is empty and unfocused; the focus listener removes it on focus
	 * and puts it back when focus leaves an empty field.
	 */
	private static final String INITIAL_TEXT = "Type here to search or select from list above!";

	private static final long serialVersionUID = 2485936196172433312L;

	// colors
	private static final Color NO_MATCH = new Color(254, 188, 171);

	/**
	 * MATCH is the field background after a search with hits, after Enter, and after a row is
	 * picked; NO_MATCH marks a search with zero hits.
	 */
	private static final Color MATCH = new Color(177, 251, 123);

	private static final Log LOGGER = LogFactory.getLog(Log4jControllerPanel.class);

	/* available levels */
	private static final Vector<String> LEVELS = new Vector<String>();

	static {
		// Collects the names of Level's public fields whose type is Level, that is its predefined
		// constants such as INFO or DEBUG; getFields gives no guaranteed order, so the combo lists
		// them in whatever order reflection returns.
		Field[] fields = Level.class.getFields();
		for (Field f : fields) {
			if (f.getType() == Level.class) {
				LEVELS.add(f.getName());
			}
		}

	}

	/**
	 * table that lists all the log4j loggers
	 */
	private JTable table;

	private JTextField loggerNameTextField;
	/**
	 * Backed by the shared LEVELS names; its selected string is passed as the new level.
	 */
	private JComboBox loggerLevelComboBox;
	/**
	 * Filled once when the controls are built; refreshAll and undo do not repopulate it.
	 */
	private JComboBox appendersComboBox;

	private JButton setLevelButton;
	private JButton removeAppenderButton;
	private JButton refreshButton;

	private AppenderJPanel appenderJPanel;
	private Log4jTableModel tableModel;
	private Log4jTableCellRenderer tableRenderer;
	/** The log4j controller */
	private Log4jController log4jController;
	/**
	 * Created lazily by getTitleLabel.
	 */
	private JLabel titleLabel = null;

	/**
	 * Created lazily by getAddAppenderButton, like the other buttons, so each getter builds its
	 * button and listener only once.
	 */
	private JButton addAppenderButton = null;
	private JButton undoButton;

	/**
	 * Creates a new log4j configuration panel.
	 * 
	 * @param log4jConfigurator
	 *            the log4j controller to use
	 */
	public Log4jControllerPanel(final Log4jController log4jConfigurator) {
		// Stored before init because init builds the table model, appender panel and appender
		// combo from this controller.
		this.log4jController = log4jConfigurator;
		init();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Container getGuiContainer() {
		// The panel itself is the GUI that Log4jGuiController callers embed.
		return this;
	}

	/**
	 * We initialize the content panel here
	 */
	protected void init() {

		// layout
		setLayout(new BorderLayout(0, 0));

		// The logger side is built as the split's first argument, and building its table also
		// assigns tableModel; the Refresh and Undo actions need both tableModel and
		// appenderJPanel.
		appenderJPanel = createAppenderPanel();
		final JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, getLoggerPanel(), appenderJPanel);
		splitpane.setDividerLocation(0.8);
		// Resize weight 0.8 gives the logger side 80% of any extra height when the window grows.
		splitpane.setResizeWeight(0.8);
		add(splitpane, BorderLayout.CENTER);

		// create buttons panel with common buttons such as undo, refresh...
		add(createCommonButtonsPanel(), BorderLayout.SOUTH);

	}

	/**
	 * @return true when the logger name field holds a name, neither the placeholder nor nothing
	 */
	private boolean hasLoggerName() {
		// Examples: "" gives false, the placeholder gives false, "org.example" gives true; any
		// other text, including a partial search query, counts as a name.
		return !loggerNameTextField.getText().equals(INITIAL_TEXT) && loggerNameTextField.getText().length() > 0;
	}

	/**
	 * Title on top, logger table in the middle, operation controls below.
	 */
	private JPanel getLoggerPanel() {
		final JPanel loggerPanel = new JPanel();
		loggerPanel.setLayout(new BorderLayout());

		loggerPanel.add(getTitleLabel(), BorderLayout.NORTH);
		loggerPanel.add(getTablePanel(), BorderLayout.CENTER);
		loggerPanel.add(getLoggerOperationsPanel(), BorderLayout.SOUTH);

		return loggerPanel;
	}

	/**
	 * The appender panel gets the same LEVELS list the level combo uses.
	 */
	private AppenderJPanel createAppenderPanel() {
		return new AppenderJPanel(this.log4jController, LEVELS);
	}

	/**
	 * At the bottom, there will be some common buttons, such as undo, refresh...
	 * 
	 * @return the panel with the common buttons
	 */
	private JPanel createCommonButtonsPanel() {
		// Right-aligned, Refresh first, then Undo.
		final JPanel commonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		commonPanel.add(getRefreshButton());
		commonPanel.add(getUndoButton());

		return commonPanel;
	}

	/**
	 * This method initializes the logger operations panel
	 * 
	 * @return javax.swing.JPanel
	 */
	protected JPanel getLoggerOperationsPanel() {
		// Lays out one horizontal row: label and name field, level combo and Set Level, a gap,
		// then appender combo with Add and Remove.
		final JPanel loggerOperationsPanel = new JPanel();
		loggerOperationsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		final Box hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalGlue());

		/* logger name field */
		loggerNameTextField = new JTextField();
		loggerNameTextField.setText(INITIAL_TEXT);
		loggerNameTextField.setPreferredSize(new Dimension(300, 0));
		loggerNameTextField.setBackground(MATCH);

		final JLabel label = new JLabel("Logger name");
		label.setLabelFor(loggerNameTextField);

		// INITIAL_TEXT is a placeholder kept as real field text. Set Level and the appender
		// buttons treat it the same as an empty field.
		loggerNameTextField.addFocusListener(new FocusListener() {

			// Clearing here lets the user type at once without deleting the placeholder first.
			@Override
			public void focusGained(final FocusEvent e) {
				// clear if still initial text
				if (INITIAL_TEXT.equals(loggerNameTextField.getText())) {
					loggerNameTextField.setText("");
				}
			}

			// Putting the placeholder back keeps hasLoggerName false for an empty field.
			@Override
			public void focusLost(final FocusEvent e) {
				// restore initial text if empty
				if (loggerNameTextField.getText().length() == 0) {
					loggerNameTextField.setText(INITIAL_TEXT);
				}
			}
		});

		// Every key release refilters the table from the field's current text.
		loggerNameTextField.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(final KeyEvent e) {
			}

			@Override
			public void keyReleased(final KeyEvent e) {
				// VK_ENTER equals the '\n' key char, so Enter leaves search mode and shows all
				// loggers again. Any other key reruns the search: typing "LogC" builds the pattern
				// ".*Log.*C.*". With zero hits the model falls back to listing every logger, so
				// the NO_MATCH background is the only sign nothing matched.
				switch (e.getKeyChar()) {
				case KeyEvent.VK_ENTER:
					tableModel.setNormalMode();
					loggerNameTextField.setBackground(MATCH);
					break;
				default: {
					final int size = tableModel.setSearchMode(loggerNameTextField.getText());
					if (size == 0) {
						loggerNameTextField.setBackground(NO_MATCH);
					} else {
						loggerNameTextField.setBackground(MATCH);
					}
					break;
				}
				}
				// notify!
				tableModel.fireTableDataChanged();

			}

			@Override
			public void keyTyped(final KeyEvent e) {
			}

		});

		hbox.add(label);
		hbox.add(loggerNameTextField);
		hbox.add(Box.createHorizontalGlue());

		/* levels combobox */
		loggerLevelComboBox = new JComboBox(LEVELS);
		loggerLevelComboBox.setPreferredSize(new Dimension(75, 0));
		hbox.add(loggerLevelComboBox);

		/* level change */
		hbox.add(getChangeLevelButton());

		// A gap
		hbox.add(Box.createHorizontalStrut(5));

		// Appenders
		final List<AppenderInfo> appenders = new LinkedList<AppenderInfo>(this.log4jController.findAppenderInfos());

		// Items are AppenderInfo objects; the add and remove actions pass their toString as the
		// appender name.
		appendersComboBox = new JComboBox(appenders.toArray(new AppenderInfo[0]));

		appendersComboBox.setPreferredSize(new Dimension(100, 0));
		hbox.add(appendersComboBox);

		hbox.add(getAddAppenderButton());

		/* appenderRemove button */
		hbox.add(getRemoveAppenderButton());

		loggerOperationsPanel.add(hbox);

		return loggerOperationsPanel;
	}

	/**
	 * This method initializes undoButton
	 * 
	 * @return javax.swing.JButton
	 */
	protected Component getUndoButton() {
		// Called once from createCommonButtonsPanel; the null check keeps a second call from
		// adding another listener.
		if (undoButton == null) {
			undoButton = new JButton("Undo All");
			undoButton.setMnemonic('u');
			undoButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Queues the work for a later turn of the event thread; the controller call
					// still runs on that thread, so the UI waits for it.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							try {
								// Reverts controller changes first, so the reload below shows the
								// restored state.
								log4jController.undoAllChanges();

								// let's update the table
								final Log4jTableModel logTableModel = tableModel;
								// Normal mode must be set before the reload, or the model's reload
								// would reapply the old query.
								logTableModel.setNormalMode();
								logTableModel.fireTableDataChanged();

								appenderJPanel.refresh();

							} catch (Exception e) {
								if (LOGGER.isErrorEnabled()) {
									LOGGER.error("Exception", e);
								}

								JOptionPane.showMessageDialog(Log4jControllerPanel.this, "Exception while undo",
										"Error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
				}
			});
		}
		return undoButton;
	}

	/**
	 * This method initializes refreshButton
	 * 
	 * @return javax.swing.JButton
	 */
	protected Component getRefreshButton() {
		if (refreshButton == null) {
			refreshButton = new JButton("Refresh All");
			refreshButton.setMnemonic('f');
			refreshButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(
						final ActionEvent
						e) {
					SwingUtilities.invokeLater(
							new Runnable() {

								@Override
								public
										void
										run() {
									// The same refresh that Log4jGuiController callers can trigger
									// directly.
									refreshAll
											();
								}
							});
				}
			});
		}
		return refreshButton;
	}

	/**
	 * Rereads the loggers from the log4j configuration and refreshes the table containing the logger data.
	 * 
	 * @see Log4jController#undoAllChanges()
	 */
	@Override
	public void refreshAll() {
		// Leaves search mode and rereads the loggers through the model's reload; the text in the
		// name field is left as it is.
		try {
			final Log4jTableModel logTableModel = tableModel;
			logTableModel.setNormalMode();
			logTableModel.fireTableDataChanged();

			// Refreshes the appender panel too, so both halves show current controller state.
			appenderJPanel.refresh();

		} catch (final Exception e) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Exception", e);
			}
			JOptionPane.showMessageDialog(Log4jControllerPanel.this, "Exception while refreshing table", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This method initializes setLevelButton
	 * 
	 * @return javax.swing.JButton
	 */
	protected Component getChangeLevelButton() {
		if (setLevelButton == null) {
			setLevelButton = new JButton("Set Level");
			setLevelButton.setMnemonic('s');
			setLevelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(
						final ActionEvent
						e) {
					SwingUtilities.invokeLater(
							new Runnable() {

								@Override
								public
										void
										run() {

									try {

										// With no name, nothing happens and no dialog is shown.
										// Whatever text is in the field is used as the logger
										// name, so after filtering with "cern" the level is set on
										// logger "cern".
										if (hasLoggerName()) {
											if (LOGGER.isDebugEnabled()) {
												LOGGER.debug("Changing level of [" + loggerNameTextField.getText()
														+ "] to [" + loggerLevelComboBox.getSelectedItem().toString()
														+ "]");
											}

											// The combo holds level names, so the selected name
											// string is what the controller receives.
											log4jController.setLogLevel(loggerNameTextField.getText(), loggerLevelComboBox
													.getSelectedItem().toString());
											// Marks the name and reloads the table so the new
											// level shows.
											loggerChanged(loggerNameTextField.getText());
										}
									} catch (final Exception e) {
										if (LOGGER.isErrorEnabled()) {
											LOGGER.error("Exception", e);
										}
										JOptionPane.showMessageDialog(Log4jControllerPanel.this,
												"Exception while changing level", "Error",
												JOptionPane.ERROR_MESSAGE);
									}
								}
							});
				}
			});
		}
		return setLevelButton;
	}

	/**
	 * Initializes the table and its selection listener.
	 * 
	 * @return a scroll pane containing the table
	 */
	protected Component getTablePanel() {

		table = new JTable();
		tableRenderer = new Log4jTableCellRenderer();
		// The model reports LoggerInfo as the class of every column, so this renderer draws all
		// four columns from the whole LoggerInfo.
		table.setDefaultRenderer(LoggerInfo.class, tableRenderer);
		// One row at a time, since a single name and level are copied into the controls.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// get a table model
		tableModel = new Log4jTableModel(log4jController);
		table.setModel(tableModel);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// No row sorter is installed, so the view row equals the model row. A reload
				// clears the selection and gives -1, which the guard skips.
				int index = table.getSelectedRow();
				if (index >= 0) {
					// The model ignores the column and returns the row's LoggerInfo, so -1 works
					// here.
					LoggerInfo loggerInfo = (LoggerInfo) tableModel.getValueAt(index, -1);
					loggerNameTextField.setText(loggerInfo.getName());
					loggerNameTextField.setBackground(MATCH);
					// Level's toString gives the level name, matching the names held in the combo.
					loggerLevelComboBox.setSelectedItem(loggerInfo.getLevel().toString());
				}
			}

		});

		// Must come after setModel, because the columns only exist once the model is set.
		table.getColumnModel().getColumn(0).setPreferredWidth(500);
		return new JScrollPane(table);
	}

	/**
	 * The label that is over the logger table in the middle of the panel.
	 * 
	 * @return the label
	 */
	protected JLabel getTitleLabel() {
		if (titleLabel == null) {
			// Plain text with a raised etched border, centred above the table.
			titleLabel = new JLabel("Please, select a logger row");
			titleLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return titleLabel;
	}

	/**
	 * This method initializes addAppenderButton
	 * 
	 * @return javax.swing.JButton
	 */
	protected JButton getAddAppenderButton() {
		if (addAppenderButton == null) {
			addAppenderButton = new JButton("Add appender");
			addAppenderButton.setMnemonic('a');
			addAppenderButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(
						final ActionEvent
						e) {
					SwingUtilities.invokeLater(
							new Runnable() {

								@Override
								public
										void
										run() {
									try {
										// Skips the placeholder and an empty field, as Set Level does.
										if (!hasLoggerName()) {
											return;
										}
										// Uses the text as it is typed, as Set Level does, with
										// the selected appender's toString as its name.
										log4jController.addAppender(loggerNameTextField.getText(),
												appendersComboBox.getSelectedItem().toString());
										loggerChanged(loggerNameTextField.getText());
									} catch (final Exception e) {
										if (LOGGER.isErrorEnabled()) {
											LOGGER.error("Exception", e);
										}
										JOptionPane.showMessageDialog(Log4jControllerPanel.this,
												"Exception while adding an appender", "Error",
												JOptionPane.ERROR_MESSAGE);
									}
								}
							});
				}
			});
		}
		return addAppenderButton;
	}

	/**
	 * This method initializes removeAppenderButton
	 * 
	 * @return javax.swing.JButton
	 */
	protected JButton getRemoveAppenderButton() {
		if (removeAppenderButton == null) {
			removeAppenderButton = new JButton("Remove appender");
			removeAppenderButton.setMnemonic('r');
			removeAppenderButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(
						final ActionEvent
						e) {
					SwingUtilities.invokeLater(
							new Runnable() {

								@Override
								public
										void
										run() {
									try {
										// Skips the placeholder and an empty field, as Set Level does.
										if (!hasLoggerName()) {
											return;
										}
										log4jController.removeAppender(loggerNameTextField.getText(),
												appendersComboBox.getSelectedItem().toString());
										// Same refresh as after adding: mark the logger and reload
										// the table.
										loggerChanged(loggerNameTextField.getText());
									} catch (final Exception e) {
										if (LOGGER.isErrorEnabled()) {
											LOGGER.error("Exception", e);
										}
										JOptionPane.showMessageDialog(Log4jControllerPanel.this,
												"Exception while removing an appender", "Error",
												JOptionPane.ERROR_MESSAGE);
									}
								}
							});
				}
			});
		}
		return removeAppenderButton;
	}

	/**
	 * Returns the log4j configurator.
	 * 
	 * @return the log4j configurator
	 */
	public Log4jController getLog4jConfigurator() {
		return log4jController;
	}

	/**
	 * Sets the log4j configurator.
	 * 
	 * @param log4jConfigurator
	 *            the log4j configurator to be set
	 */
	public void setLog4jConfigurator(final Log4jController log4jConfigurator) {
		// Only the field changes; the table model and appender panel keep the controller they were
		// built with.
		this.log4jController = log4jConfigurator;
	}

	/**
	 * Returns the table containing the loggers
	 * 
	 * @return the table containing the loggers
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * Sets the table for listing the loggers
	 * 
	 * @param table
	 *            the table for listing the loggers
	 */
	public void setTable(final JTable table) {
		// Replaces the field only; the table already on screen and its selection listener stay as
		// built in init.
		this.table = table;
	}

	public JTextField getLoggerNameTextField() {
		return loggerNameTextField;
	}

	public void setLoggerNameTextField(JTextField loggerNameTextField) {
		// Listeners and actions read this field, so a replacement field is the one they use, while
		// the field on screen stays as built.
		this.loggerNameTextField = loggerNameTextField;
	}

	public JComboBox getLoggerLevelComboBox() {
		return loggerLevelComboBox;
	}

	public void setLoggerLevelComboBox(JComboBox loggerLevelComboBox) {
		this.loggerLevelComboBox = loggerLevelComboBox;
	}

	public JComboBox getAppendersComboBox() {
		return appendersComboBox;
	}

	public void setAppendersComboBox(JComboBox appendersComboBox) {
		this.appendersComboBox = appendersComboBox;
	}

	public JButton getSetLevelButton() {
		return setLevelButton;
	}

	public void setSetLevelButton(JButton setLevelButton) {
		this.setLevelButton = setLevelButton;
	}

	public Log4jTableModel getTableModel() {
		return tableModel;
	}

	public void setTableModel(Log4jTableModel tableModel) {
		// The table keeps the model it was given in getTablePanel; later reloads and marks go to
		// this one.
		this.tableModel = tableModel;
	}

	public void setTitleLabel(JLabel titleLabel) {
		this.titleLabel = titleLabel;
	}

	public void setAddAppenderButton(JButton addAppenderButton) {
		this.addAppenderButton = addAppenderButton;
	}

	public void setRemoveAppenderButton(JButton removeAppenderButton) {
		this.removeAppenderButton = removeAppenderButton;
	}

	public void setRefreshButton(JButton refreshButton) {
		this.refreshButton = refreshButton;
	}

	protected void loggerChanged(final String name) {
		// Adds the name to the model's marked set, then reloads so the change is visible.
		tableModel.mark(name);
		tableModel.fireTableDataChanged();

		// take again focus
		loggerNameTextField.requestFocus();
		loggerNameTextField.selectAll();

	}

}
// EOF
