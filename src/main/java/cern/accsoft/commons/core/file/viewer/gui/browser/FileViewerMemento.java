/*
 * Holds a snapshot of one viewer state: patterns for the local search, grep and find, the loaded
 * lines with the local-search matches, the selected line number and the browsing state, under a
 * display name. All fields are set once in the constructor and only read through getters. The two
 * maps are stored and returned as the references passed in, so changing them later also changes
 * the snapshot.
 */
package cern.accsoft.commons.core.file.viewer.gui.browser;

import java.util.SortedMap;

class FileViewerMemento {

    private String localSearchPattern;

    private String grepPattern;

    private String findPattern;

    private SortedMap<Long, String> lines;

    private SortedMap<Long, String> localSearchMatchingLines;

    /**
     * Boxed so a snapshot can record that no line was selected, as null.
     */
    private Long selectedLineNr;

    private FileViewerState browsingState;

    private String name;

    FileViewerState getBrowsingState() {
        return browsingState;
    }

    FileViewerMemento(String name, String localSearchPattern, String grepPattern, String findPattern,
            SortedMap<Long, String> lines, SortedMap<Long, String> localSearchMatchingLines, Long selectedLineNr,
            FileViewerState browsingState) {
        this.name = name;
        this.localSearchPattern = localSearchPattern;
        this.grepPattern = grepPattern;
        this.findPattern = findPattern;
        this.lines = lines;
        this.localSearchMatchingLines = localSearchMatchingLines;
        this.selectedLineNr = selectedLineNr;
        this.browsingState = browsingState;
        
    }

    String getName() {
        return name;
    }
    
    String getLocalSearchPattern() {
        return localSearchPattern;
    }

    String getGrepPattern() {
        return grepPattern;
    }

    String getFindPattern() {
        return findPattern;
    }

    SortedMap<Long, String> getLines() {
        return lines;
    }

    SortedMap<Long, String> getLocalSearchMatchingLines() {
        return localSearchMatchingLines;
    }

    Long getSelectedLineNr() {
        return selectedLineNr;
    }
}
