/*
 * Draws each cell of the logger table from the row's LoggerInfo: the column picks which property
 * becomes the label text, and loggers flagged as changed get blue text.
 */
package cern.accsoft.commons.core.log4j.gui;

import cern.accsoft.commons.core.log4j.LoggerInfo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cell renderer to render the table cells of the log4j loggers differently:
 * 
 * changed cells are rendered in blue<br>
 * 
 * 
 */
class Log4jTableCellRenderer extends DefaultTableCellRenderer {

	private static final Log LOGGER = LogFactory.getLog(Log4jTableCellRenderer.class);

	private static final long serialVersionUID = 3732530890021139324L;

	/**
	 * Renderer constructor...
	 */
	public Log4jTableCellRenderer() {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int rowId, final int column) {
		// The base class first sets selection colours and the value's toString as text; the switch
		// then overwrites the text.
		try {
			// standard label
			JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowId, column);

			// the logger info
			LoggerInfo loggerInfo = (LoggerInfo) value;

			// Column 0 shows the name, 1 the level, 2 the direct appenders and 3 the inherited
			// appenders.
			switch (column) {
			case 0:
				lbl.setText(loggerInfo.getName());
				break;
			case 1:
				lbl.setText(loggerInfo.getLevel().toString());
				break;
			case 2:
				lbl.setText(loggerInfo.getDirectAppenders().toString());

				break;
			case 3:
				lbl.setText(loggerInfo.getInheritedAppenders().toString());
				break;
			// Any other column keeps the base class text.
			default:
				break;
			}

			// this is only for this cell
			if (loggerInfo.isChanged()) {
				// One label is reused for every cell, so the colour has to be set both ways, or
				// blue would carry over into unchanged cells.
				lbl.setForeground(Color.BLUE);
			} else {
				lbl.setForeground(Color.BLACK);
			}

			return lbl;
		} catch (Exception ex) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Exception in renderer", ex);
			}
			// Wrapped and rethrown after logging, so a missing value such as a null level fails
			// the paint rather than drawing a blank cell.
			throw new RuntimeException(ex);
		}

	}
}
// EOF
