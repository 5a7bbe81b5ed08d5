package cern.accsoft.commons.core.file.viewer.gui.browser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model with two columns, line number and text, over a sorted map of lines. A set query
 * means search mode. Rows then come from the filtered map, even when it is empty; otherwise they
 * come from all lines.
 */
public class FileViewerTableModel extends AbstractTableModel implements
	TableModel {

    private static final Log LOGGER = LogFactory
	    .getLog(FileViewerTableModel.class);
    private static final long serialVersionUID = 1L;
    private SortedMap<Long, String> lines;

    private SortedMap<Long, String> matchingLines = new TreeMap<Long, String>();

    private String query;

    private Set<Long> marked = new HashSet<Long>();

    private ArrayList<Entry<Long, String>> rowIdToLine;

    /**
     * Creates a new Model instance with a certain set of lines.
     * 
     * @param lines
     */
    public FileViewerTableModel(SortedMap<Long, String> lines) {
	// The map is kept by reference, not copied, so addLines writes into the caller's map.
	this.lines = lines;
	this.rowIdToLine = createRowIds(lines);
	init();
    }

    /**
     * Creates an {@link ArrayList} out of the
     * {@link SortedMap#entrySet entry set} for the given lines.
     * 
     * @param lines
     * @return a new {@link ArrayList} instance containing the mappings.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Map.Entry<Long, String>> createRowIds(
	    SortedMap<Long, String> lines) {
	final ArrayList<Map.Entry<Long, String>> rowIds = new ArrayList<Map.Entry<Long, String>>(
		lines.size());
	rowIds.addAll(lines.entrySet());
	return rowIds;
    }

    /**
     * {@inheritDoc}
     * 
     * Overwritten to call {@link #init()} before firing table data changed
     * events.
     */
    @Override
    public void fireTableDataChanged() {
	// Runs before the event so that listeners read the rows of the re-applied search.
	init();
	super.fireTableDataChanged();
    }

    public void mark(final Long lineNr) {
	marked.add(lineNr);
    }

    /**
     * Initializes the model. <b>Will be called after creating the instance and
     * after a call to {@link #fireTableDataChanged fire table data changed}</b>
     * .
     */
    private final void init() {
	// Re-runs the last query over the current lines, so the filter survives a data change.
	if (query != null) {
	    setSearchMode(query);
	}
    }

    /**
     * Sets the search mode so that only lines that match the given query are
     * returned.
     * 
     * @param query
     *            the {@link #queryToPattern query pattern}
     * @return the number of lines that match the query.
     */
    @SuppressWarnings("unchecked")
    int setSearchMode(final String query) {
	this.query = query;
	matchingLines.clear();
	if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug("Search mode!");
	}
	// matches() tests the whole line, so the pattern is wrapped in ".*" on both sides.
	Pattern pattern = queryToPattern(query);

	for (Entry<Long, String> line : lines.entrySet()) {
	    if (pattern.matcher(line.getValue()).matches()) {
		matchingLines.put(line.getKey(), line.getValue());
	    }
	}
	if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug("Pattern [" + pattern + "] matching ["
		    + matchingLines.size() + "]");
	}
	// Row order follows the key order of the TreeMap, so row i is the i-th matching line.
	this.rowIdToLine = createRowIds(matchingLines);
	return matchingLines.size();
    }

    /**
     * Sets the search mode so that all lines contained by this model are taken
     * into account.
     */
    @SuppressWarnings("unchecked")
    void setNormalMode() {
	if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug("Normal mode");
	}
	matchingLines.clear();
	this.rowIdToLine = createRowIds(this.lines);
	query = null;
    }

    /**
     * Converts the given query string into a {@link Pattern} instance that
     * matches every line containing the query. A '*' acts as a wild card as
     * long as no upper case letter has been seen. After the first upper case
     * letter the camel search is active: every following upper case letter may
     * be preceded by arbitrary text and '*' is ignored. All other characters
     * are taken over as regular expression syntax.
     * 
     * @param query
     *            The query pattern.
     * @return The new Pattern
     */
    private Pattern queryToPattern(final String query) {
	final StringBuilder sb = new StringBuilder();
	final char[] chars = query.toCharArray();
	boolean incamel = false;
	// Example: "ab*c" becomes ".*ab.*c.*", and "FoBa" becomes ".*Fo.*Ba.*". Characters such as '.'
	// or '(' pass through as regex syntax, so an unbalanced bracket makes compile throw.
	sb.append(".*");
	for (int i = 0; i < chars.length; i++) {
	    if (chars[i] == '*') {
		if (!incamel) {
		    sb.append(".*");
		}
	    } else if (Character.isUpperCase(chars[i])) {
		if (incamel) {
		    sb.append(".*");
		}
		sb.append(chars[i]);
		incamel = true;
	    } else {
		sb.append(chars[i]);
	    }
	}
	sb.append(".*");
	return Pattern.compile(sb.toString());
    }

    @Override
    public int getColumnCount() {
	return 2;
    }

    @Override
    public int getRowCount() {
	if (query != null) {
	    return matchingLines.size();
	}
	return lines.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
	Entry<Long, String> entry = rowIdToLine.get(rowIndex);
	if (entry == null) {
	    throw new IllegalStateException("No such object at rowIndex ["
		    + rowIndex + "]");
	}
	switch (columnIndex) {
	case 0:
	    return entry.getKey();
	case 1:
	    return entry.getValue();
	default:
	    throw new IllegalStateException("No such column index ["
		    + columnIndex + "]");
	}
    }

    @Override
    public Class<? extends Object> getColumnClass(int column) {
	switch (column) {
	case 0:
	    return Long.class;
	case 1:
	    return String.class;
	default:
	    throw new IllegalStateException();
	}
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
	if (columnIndex == 1) {
	    return true;
	}
	return false;
    }

    @Override
    public String getColumnName(int column) {
	switch (column) {
	case 0:
	    return "LN";
	case 1:
	    return "Text";
	default:
	    throw new IllegalStateException("Wrong column name");
	}
    }

    /**
     * Sets entire set of lines of the file.
     * 
     * @param newLines
     */
    public void setLines(SortedMap<Long, String> newLines) {
	lines = newLines;
	setNormalMode();
	fireTableDataChanged();
    }

    /**
     * Gives -1 when there are no lines.
     */
    long getLastLineNumber() {
	if (lines.isEmpty()) {
	    return -1;
	}
	return lines.lastKey();
    }

    long getFirstLineNumber() {
	if (lines.isEmpty()) {
	    return -1;
	}
	return lines.firstKey();
    }

    void addLines(SortedMap<Long, String> newLines) {
	// Clears any search first. Rows are rebuilt after putAll so that the new lines are included.
	setNormalMode();
	lines.putAll(newLines);
	rowIdToLine = createRowIds(lines);
	fireTableDataChanged();
    }

    public int getRowNumberFromLine(long lineNr) {
	Entry<Long, String> entry;
	if (!matchingLines.isEmpty()) {
	    entry = getEntryFromMap(lineNr, matchingLines);
	} else {
	    entry = getEntryFromMap(lineNr, lines);
	}
	// Gives -1 when the line is not in the current view, since indexOf(null) finds no element.
	return (int) rowIdToLine.indexOf(entry);
    }

    @SuppressWarnings("unchecked")
    private Entry<Long, String> getEntryFromMap(long lineNr,
	    SortedMap<Long, String> map) {
	if (map.containsKey(lineNr)) {
	    // The one-key sub map yields the stored entry. Entries compare by key and value, so
	    // indexOf finds the matching row.
	    return (Entry<Long, String>) map.subMap(lineNr, lineNr + 1)
		    .entrySet().iterator().next();
	}
	return null;
    }
}
