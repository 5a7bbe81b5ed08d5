/*
 * Paints each String cell of the viewer table as a label whose background follows the controller's
 * mode. Every row is green while grep results are shown and white otherwise, and selected rows are
 * light grey in every mode. The controller passed to the constructor is asked for its state each
 * time a cell is painted.
 */
package cern.accsoft.commons.core.file.viewer.gui.browser;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FileViewerTableCellRenderer extends DefaultTableCellRenderer {

    private static final Log LOGGER = LogFactory.getLog(FileViewerTableCellRenderer.class);

    private static final long serialVersionUID = 3732530890021139324L;

    private FileViewerController controller;

    public FileViewerTableCellRenderer(FileViewerController controller) {
        this.controller = controller;

    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int rowId, int column) {
        try {
            // The superclass prepares the label with the table's font and selection colours; the
            // background is then overwritten below.
            JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowId, column);
            String line = (String) value;
            lbl.setText(line);
            // Only GREP paints matches green; GREP_DRILL and NORMAL are both shown on white.
            if (FileViewerState.GREP.equals(controller.getState())) {
                lbl.setBackground(FileViewerController.MATCH);
            } else {
                lbl.setBackground(Color.white);
            }
            // Checked last so the selection colour wins over the mode colour.
            if (isSelected) {
                lbl.setBackground(Color.GRAY.brighter());
            }

            return lbl;
        } catch (Exception ex) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Exception in renderer", ex);
            }
            throw new RuntimeException(ex);
        }
    }
}
