package cern.accsoft.commons.core.file.viewer.gui.browser;

/**
 * What the file viewer's table shows.
 */
enum FileViewerState {

    /** lines of the file */
    NORMAL,

    /** the lines matching a grep */
    GREP,

    /** the lines around a grep match */
    GREP_DRILL
}
