/*
 * Shows the appenders reported by the Log4jController in a four-column table and lets the user
 * change one appender's level. The constructor builds the widgets and then fills the table. The
 * table model keeps one AppenderInfo per row, and the renderer picks each column's text from that
 * object. Selecting a row copies its name and level into the controls. "Set level" sends the combo
 * box level to the controller only when it differs from the current one, then refills the table
 * from the controller.
 */
package cern.accsoft.commons.core.log4j.gui;

import cern.accsoft.commons.core.log4j.AppenderInfo;
import cern.accsoft.commons.core.log4j.Log4jController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;

/**
 * This class implements a JPanel displaying the appenders of the current
 * configuration and allowing to change their level.
 */
class AppenderJPanel extends JPanel {
	private static final long serialVersionUID = 7081972946657046986L;

	/**
	 * One renderer serves every column. The cell value is always the whole AppenderInfo, and the
	 * column index chooses the property to show: column 1, for example, shows
	 * getLevel().toString(), and an unknown column shows an empty string.
	 */
	private final class AppenderTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -2725277755096227481L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			AppenderInfo appenderInfo = (AppenderInfo) value;
			String textForCell;
			switch (column) {
			case NAME_COLUMN:
				textForCell = appenderInfo.getName();
				break;
			case LEVEL_COLUMN:
				textForCell = appenderInfo.getLevel().toString();
				break;
			case CLAZZ_COLUMN:
				textForCell = appenderInfo.getClassName();
				break;
			case LAYOUT_COLUMN:
				textForCell = appenderInfo.getLayout();
				break;
			default:
				textForCell = "";
				break;
			}
			// The superclass call still sets the selection and focus colours and the border; the
			// text it derives from the value is then replaced by the chosen property.
			JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			component.setText(textForCell);
			// Appenders whose isChanged() returns true are drawn blue, all others black, in every
			// column and whether or not the row is selected.
			Color color = appenderInfo.isChanged() ? Color.BLUE : Color.BLACK;
			component.setForeground(color);
			return component;
		}
	}

	/**
	 * Rows are kept in this model's own list instead of the DefaultTableModel data vector. The row
	 * count comes only from the size passed to the superclass constructor. Both accessors ignore
	 * the column, so any column index, even -1, gives the row's AppenderInfo.
	 */
	private static final class AppenderTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 5232020071883058750L;
		List<AppenderInfo> list = new LinkedList<AppenderInfo>();

		public AppenderTableModel(Vector<String> columnNames, int size) {
			super(columnNames, size);
		}

		@Override
		public void setValueAt(Object value, int row, int ignoredColumn) {
			// One object feeds all four columns, so each of them is repainted. A refresh replaces
			// the row's object.
			if (row < list.size()) {
				list.set(row, (AppenderInfo) value);
			} else {
				// Rows must arrive in increasing order starting at 0. LinkedList.add(row, value)
				// throws IndexOutOfBoundsException if row is greater than the list size.
				list.add(row, (AppenderInfo) value);
			}
			fireTableCellUpdated(row, NAME_COLUMN);
			fireTableCellUpdated(row, LEVEL_COLUMN);
			fireTableCellUpdated(row, CLAZZ_COLUMN);
			fireTableCellUpdated(row, LAYOUT_COLUMN);
		}

		@Override
		public Object getValueAt(int row, int ignoredColumn) {
			return list.get(row);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Returning AppenderInfo for every column makes JTable use the renderer registered for
			// that class in all four columns.
			return AppenderInfo.class;
		}
	}

	private static final Log LOGGER = LogFactory.getLog(AppenderJPanel.class);

	// table columns
	private static final Vector<String> COLUMN_NAMES = new Vector<String>(Arrays.asList(new String[] { "Appender name", "Level",
			"Appender type", "Layout type" }));
	/**
	 * These indices must match the order of COLUMN_NAMES. The renderer switch and setValueAt both
	 * depend on them.
	 */
	private static final int NAME_COLUMN = 0;
	private static final int LEVEL_COLUMN = 1;
	private static final int CLAZZ_COLUMN = 2;
	private static final int LAYOUT_COLUMN = 3;
	private static final String INITIAL_TEXT = "Select an appender from the list above!";

	private static final int APPENDER_NAME_WIDTH = 200;
	private static final int CONTROLS_HEIGHT = 27;

	// the controller communicating with the log4j engine
	private final Log4jController controller;
	/**
	 * The combo box entries are parsed with Level.toLevel, which falls back to DEBUG for a name it
	 * does not recognise.
	 */
	private final Vector<String> levels;
	private JComboBox levelCombobox;
	private JTextField appenderNameTextField;
	private JTable table;

	/**
	 * initGUI must run before fillInTable, because fillInTable writes into the table that initGUI
	 * creates.
	 */
	public AppenderJPanel(Log4jController controller, Vector<String> levels) {
		this.controller = controller;
		this.levels = levels;
		initGUI();
		fillInTable();
	}

	/**
	 * Reads the appenders again from the controller and overwrites the existing rows in sorted
	 * order.
	 */
	public void refresh() {
		fillInTable();
	}

	private void initGUI() {
		BorderLayout thisLayout = new BorderLayout();
		this.setLayout(thisLayout);

		// add title
		JLabel titleLabel = new JLabel();
		titleLabel.setText("Configure the appenders: ");
		titleLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.add(titleLabel, BorderLayout.NORTH);

		// the table with the active appenders
		table = new JTable();
		// The row count is fixed here from the number of appenders at construction. Later refills
		// reuse these rows and never change the row count.
		table.setModel(new AppenderTableModel(COLUMN_NAMES, controller.findAppenderInfos().size()));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int index = table.getSelectedRow();
				// getSelectedRow returns -1 when the selection has been cleared, so no
				// AppenderInfo is read.
				if (index == -1) {
					return;
				}
				// Any column index works here because the model ignores it.
				AppenderInfo appenderInfo = (AppenderInfo) table.getModel().getValueAt(index, -1);
				appenderNameTextField.setText(appenderInfo.getName());
				levelCombobox.setSelectedItem(appenderInfo.getLevel().toString());
			}
		});
		table.setDefaultRenderer(AppenderInfo.class, new AppenderTableCellRenderer());

		JScrollPane jScrollPane = new JScrollPane(table);
		this.add(jScrollPane, BorderLayout.CENTER);

		// the buttons and other controls
		JPanel operationPanel = new JPanel();
		FlowLayout operationPanelLayout = new FlowLayout(FlowLayout.LEFT, 0, 5);
		operationPanel.setLayout(operationPanelLayout);
		JLabel appenderNameLabel = new JLabel();
		appenderNameLabel.setText("Appender Name: ");
		operationPanel.add(appenderNameLabel);
		appenderNameTextField = new JTextField();
		appenderNameTextField.setText(INITIAL_TEXT);
		appenderNameTextField.setPreferredSize(new Dimension(APPENDER_NAME_WIDTH, CONTROLS_HEIGHT));
		// The field only displays the selected name. changeAppenderLevel works from the selected
		// table row, not from this text.
		appenderNameTextField.setEnabled(false);
		operationPanel.add(appenderNameTextField);

		JPanel levelSeparator = new JPanel();
		levelSeparator.setSize(5, 0);
		operationPanel.add(levelSeparator);

		ComboBoxModel levelComboboxModel = new DefaultComboBoxModel(levels);
		levelCombobox = new JComboBox();
		levelCombobox.setPreferredSize(new Dimension(75, CONTROLS_HEIGHT));
		levelCombobox.setModel(levelComboboxModel);
		operationPanel.add(levelCombobox);

		JButton setLevelButton = new JButton();
		setLevelButton.setText("Set level");
		setLevelButton.setMnemonic('e');
		setLevelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ignored) {
				changeAppenderLevel();
			}
		});

		operationPanel.add(setLevelButton);

		JPanel undoSeparator = new JPanel();
		undoSeparator.setSize(5, 0);
		operationPanel.add(undoSeparator);

		this.add(operationPanel, BorderLayout.SOUTH);
	}

	/**
	 * Example: the selected row shows INFO and the combo box shows WARN, so setAppenderLevel(name,
	 * Level.WARN.toInt()) is called and the table is refilled. If the combo box shows INFO,
	 * nothing happens. If no row is selected, the method returns at once.
	 */
	protected void changeAppenderLevel() {
		int index = table.getSelectedRow();
		if (index == -1) {
			return;
		}
		AppenderInfo appenderInfo = (AppenderInfo) table.getModel().getValueAt(index, -1);
		String appenderName = appenderInfo.getName();
		Level previousLevel = appenderInfo.getLevel();
		Level newLevel = Level.toLevel(levelCombobox.getSelectedItem().toString());
		if (!(newLevel.equals(previousLevel))) {
			controller.setAppenderLevel(appenderName, newLevel.toInt());
			fillInTable();
		}
	}

	/**
	 * Fills the table with the appenders of the current configuration, sorted
	 * by name. This method should be called from the EDT.
	 */
	private void fillInTable() {
		// Copying the list means the sort does not reorder the list returned by the controller.
		List<AppenderInfo> sortedAppenders = new LinkedList<AppenderInfo>(controller.findAppenderInfos());
		// String.compareTo is case-sensitive, so a name starting with "Z" sorts before one
		// starting with "a".
		Collections.sort(sortedAppenders, new Comparator<AppenderInfo>() {
			public int compare(AppenderInfo o1, AppenderInfo o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		try {
			for (int i = 0; i < sortedAppenders.size(); i++) {
				AppenderInfo appender = sortedAppenders.get(i);
				// The column argument only satisfies the JTable signature. The model ignores it
				// and signals updates for all four cells of the row.
				table.setValueAt(appender, i, NAME_COLUMN);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// this should not happen: if it does, the current implementation
			// allowing only a fixed number of appenders must be refined.
			LOGGER.error("Has a new appender been created? The current implementation does not allow for appenders to be created or removed.", e);
		}
	}
}
