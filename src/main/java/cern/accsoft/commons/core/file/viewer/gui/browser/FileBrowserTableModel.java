/*
 * Read-only three-column table model (name, size, last modified) over the file set supplied by a
 * FileController. In normal mode it shows every file; in search mode it shows only the files whose
 * names match a pattern built from the query. The file set is fetched at construction and again on
 * every fireTableDataChanged, which also reruns the stored query so a filter survives a refresh. A
 * search with no match leaves the match set empty, and the row methods then treat the model as
 * being in normal mode.
 */
package cern.accsoft.commons.core.file.viewer.gui.browser;

import cern.accsoft.commons.core.file.viewer.FileController;
import cern.accsoft.commons.core.file.viewer.FileInfo;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileBrowserTableModel extends AbstractTableModel implements TableModel {

    private static final Log LOGGER = LogFactory.getLog(FileBrowserTableModel.class);

    private static final long serialVersionUID = 1L;

    private FileController controller;

    /**
     * Replaced on each reload; rows follow this set's iteration order.
     */
    private SortedSet<FileInfo> files;

    /**
     * Natural ordering of FileInfo; non-empty only while a search has at least one match.
     */
    private SortedSet<FileInfo> matchingFiles = new TreeSet<FileInfo>();

    private Set<String> marked = new HashSet<String>();

    /**
     * Last search query; null in normal mode.
     */
    private String query;

    /**
     * Binary units: 2^30, 2^20 and 2^10 bytes.
     */
    private static long GIGABYTE = (long) Math.pow(2, 30);

    private static long MEGABYTE = (long) Math.pow(2, 20);

    private static long KILOBYTE = (long) Math.pow(2, 10);

    /**
     * Day/month/year, abbreviated weekday, and time to the millisecond, in the default locale and
     * time zone.
     */
    private final static SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy, EEE, HH:mm:ss,SSS");

    public static String formatDate(long time) {
        // SimpleDateFormat keeps mutable state while formatting, so the shared instance is used
        // under its own lock.
        synchronized (formatter) {
            return formatter.format(Long.valueOf(time));
        }
    }

    public FileBrowserTableModel(FileController controller) {
        this.controller = controller;
        this.init();
    }

    /**
     * re initialise the structures
     */
    @Override
    public void fireTableDataChanged() {
        // Reloads before notifying, so listeners read the new data when they query the model.
        this.init();
        super.fireTableDataChanged();
    }

    public void mark(String loggerName) {
        this.marked.add(loggerName);
    }

    private final void init() {
        this.files = this.controller.getFileList();

        // The query is rerun only when the previous search had matches; after a search that
        // matched nothing, a reload does not rerun it.
        if (!this.matchingFiles.isEmpty()) {
            assert (this.query != null);

            this.setSearchMode(this.query);
        }
    }

    /**
     * search mode
     */
    int setSearchMode(String query) {
        this.query = query;
        // Cleared first, so a rerun replaces the matches rather than adding to them.
        this.matchingFiles.clear();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Search mode!");
        }

        // convert the query pattern into a regex pattern
        Pattern pattern = this.queryToPattern(query);
        for (FileInfo file : this.files) {
            // matches() tests the whole name, but the pattern starts and ends with ".*", so the
            // query may appear anywhere in the name; matching is case-sensitive.
            if (pattern.matcher(file.getName()).matches()) {
                this.matchingFiles.add(file);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Pattern [" + pattern + "] matching [" + this.matchingFiles.size() + "]");
        }

        // return the number of matching files
        return this.matchingFiles.size();
    }

    /**
     * normal mode
     */
    void setNormalMode() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Normal mode");
        }

        this.matchingFiles.clear();
        this.query = null;
    }

    /**
     * Converts a query into a regex: '*' matches any text and every upper case character after the first one may be
     * preceded by any text (camel case search). Every other character stands for itself.
     */
    private Pattern queryToPattern(String query) {
        StringBuilder sb = new StringBuilder();
        char[] chars = query.toCharArray();
        // Stays false until the first upper-case character, so only the second and later capitals
        // get an extra ".*" before them. For example, "FBP" becomes ".*F.*B.*P.*", which matches
        // "FileBrowserPanel".
        boolean incamel = false;

        // start with a *
        sb.append(".*");

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '*') {
                sb.append(".*");
            } else {
                if (Character.isUpperCase(chars[i])) {
                    if (incamel) {
                        sb.append(".*");
                    }
                    sb.append(chars[i]);
                    incamel = true;
                } else {
                    // Other characters are quoted, so "." in "a.txt" matches only a literal dot.
                    sb.append(Pattern.quote(String.valueOf(chars[i])));
                }
            }
        }

        // end with a *
        sb.append(".*");

        return Pattern.compile(sb.toString());
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public int getRowCount() {
        // An empty match set means normal mode, so the full file set supplies the rows.
        if (!this.matchingFiles.isEmpty()) {
            return this.matchingFiles.size();
        }
        return this.files.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FileInfo file;
        if (!this.matchingFiles.isEmpty()) {
            // The set is copied to an array on each call; row i is the i-th element in sort order.
            file = (FileInfo) this.matchingFiles.toArray()[rowIndex];
        } else {
            file = (FileInfo) this.files.toArray()[rowIndex];
        }

        switch (columnIndex) {
        case 0:
            return file.getName();
        case 1:
            // Integer division truncates: 1572864 bytes is 1.5 MiB but is shown as "1 MB", and
            // 1023 bytes is shown as "1023 B".
            if (file.getSize() >= GIGABYTE) {
                return new String(file.getSize() / GIGABYTE + " GB");
            } else if (file.getSize() >= MEGABYTE) {
                return new String(file.getSize() / MEGABYTE + " MB");
            } else if (file.getSize() >= KILOBYTE) {
                return new String(file.getSize() / KILOBYTE + " KB");
            } else {
                return new String(file.getSize() + " B");
            }
        case 2:
            return formatDate(file.getLastModified());
        default:
            // Only columns 0 to 2 exist, matching getColumnCount.
            throw new IllegalStateException("Wrong column id [" + columnIndex + "]");
        }
    }

    @Override
    public Class<? extends Object> getColumnClass(int column) {
        // Every cell, the size included, is returned as a String.
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return "File name";
        case 1:
            return "Size";
        case 2:
            return "Last modified";
        default:
            throw new IllegalStateException("Wrong column name");
        }
    }
}
