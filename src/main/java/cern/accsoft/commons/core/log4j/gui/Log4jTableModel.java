package cern.accsoft.commons.core.log4j.gui;

import cern.accsoft.commons.core.log4j.Log4jController;
import cern.accsoft.commons.core.log4j.LoggerInfo;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Model for the table that represents a list of active loggers.
 * 
 * 
 */
public class Log4jTableModel extends AbstractTableModel implements TableModel {

	private static final Log LOGGER = LogFactory.getLog(Log4jTableModel.class);

	/**
	 * <code>serialVersionUID</code> The current model version
	 */
	private static final long serialVersionUID = 1L;

	/** The log4j controller to use */
	private Log4jController log4jController;

	/** The loggers (the rows in the table) */
	private List<LoggerInfo> loggers;

	/** the logger that match (search mode) - empty in normal mode */
	private List<LoggerInfo> matchingLoggers = new LinkedList<LoggerInfo>();
	/** the marked loggers that have been elected for action */
	private Set<String> marked = new HashSet<String>();
	/** the query typed by the user */
	private String query;

	/**
	 * Constructor for the table model
	 * 
	 * @param log4jConfigurator
	 *            the log4j configurator this table is representing
	 */
	public Log4jTableModel(final Log4jController log4jConfigurator) {
		// Loads the loggers at once, so getRowCount is valid before the first notification.
		this.log4jController = log4jConfigurator;
		init();
	}

	/**
	 * Every notification reloads the logger list from the controller and reapplies an active
	 * search.
	 */
	@Override
	public void fireTableDataChanged() {
		// reload the loggers before notifying the listeners
		init();
		super.fireTableDataChanged();

	}

	/**
	 * Mark a logger
	 * 
	 * @param loggerName
	 *            the name of the logger to be marked
	 */
	public void mark(final String loggerName) {
		marked.add(loggerName);
	}

	/**
	 * Basic initialization here
	 */
	private final void init() {
		// init loggers
		loggers = log4jController.listLoggers();

		// search mode - reapply current pattern
		// normal mode - there's nothing
		if (!matchingLoggers.isEmpty()) {
			// Checked only with assertions enabled. A non-empty match list implies setSearchMode
			// stored a query.
			assert query != null;
			setSearchMode(query);
		}

	}

	/**
	 * Enable search mode.
	 * 
	 * The logger names are matched against a regexp built from the query.
	 * 
	 * @param query
	 *            the query from the filter
	 * @return the number of matching record..
	 */
	int setSearchMode(final String query) {
		// Requires loaded loggers and a non-null query. A search with no match leaves
		// matchingLoggers empty, which getRowCount and init treat as normal mode.
		this.query = query;
		matchingLoggers.clear();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Search mode!");
		}
		Pattern pattern = queryToPattern(query);
		for (LoggerInfo logger : loggers) {
			if (pattern.matcher(logger.getName()).matches()) {
				matchingLoggers.add(logger);
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Pattern [" + pattern + "] matching [" + matchingLoggers.size() + "]");
		}

		return matchingLoggers.size();
	}

	/**
	 * Enable normal mode
	 */
	void setNormalMode() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Normal mode");
		}
		matchingLoggers.clear();
		query = null;
	}

	/**
	 * Builds the regexp for a query: '*' is a wildcard, and every upper case letter after the first one may be
	 * preceded by any text (camel case search).
	 * 
	 * @param query
	 *            the query from the filter
	 * @return the pattern
	 */
	private Pattern queryToPattern(final String query) {
		// '*' becomes '.*' until the first upper-case letter; after that, '*' is dropped and each
		// later upper-case letter gets '.*' before it. Other characters are copied unescaped, so
		// '.' matches any character. Matching is case-sensitive over the whole name. Example:
		// "LogCon" gives ".*Log.*Con.*", which matches "Log4jController".
		StringBuilder sb = new StringBuilder();
		final char[] chars = query.toCharArray();
		boolean incamel = false;

		sb.append(".*");
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '*') {
				if (!incamel) {
					sb.append(".*");
				}
			} else {
				if (Character.isUpperCase(chars[i])) {
					if (incamel) {
						sb.append(".*");
					}
					sb.append(chars[i]);
					incamel = true;
				} else {
					sb.append(chars[i]);
				}
			}
		}
		sb.append(".*");

		return Pattern.compile(sb.toString());
	}

	@Override
	public int getColumnCount() {
		// name, level, direct appenders, inherited appenders
		return 4;
	}

	@Override
	public int getRowCount() {
		if (!matchingLoggers.isEmpty()) {
			return matchingLoggers.size();
		} else {

			return loggers.size();
		}
	}

	/**
	 * Ignores columnIndex and returns the whole LoggerInfo. The renderer picks the field by
	 * column, and the panel passes -1.
	 */
	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final LoggerInfo logger;
		if (!matchingLoggers.isEmpty()) {
			logger = matchingLoggers.get(rowIndex);
		} else {
			logger = loggers.get(rowIndex);
		}
		return logger;
	}

	/**
	 * One class for all columns, so the LoggerInfo renderer handles every cell.
	 */
	@Override
	public Class<? extends Object> getColumnClass(final int column) {
		return LoggerInfo.class;
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return false;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		String columnName = null;
		switch (columnIndex) {
		case 0:
			columnName = "Logger Name";
			break;
		case 1:
			columnName = "Level";
			break;
		case 2:
			columnName = "Direct appenders";
			break;
		case 3:
			columnName = "Inherited appenders";
			break;
		default:
			throw new IllegalStateException("Wrong column name");
		}
		return columnName;
	}

}
