package cern.accsoft.commons.core.file.viewer;

import cern.accsoft.commons.core.file.FileGrepMode;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

/**
 * Gives access to the files of one directory. Files are opened by name and then addressed by the id that opening
 * returns; an opened file closes itself after the given time. Line maps are keyed by line number, starting at 1.
 */
public interface FileController {

    /**
     * @return the files of the directory, sorted by name
     */
    SortedSet<FileInfo> getFileList();

    /**
     * @param fileName the name of a file of the directory
     * @param timeToClose the time after which the file is closed
     * @param unit the unit of the time
     * @return the id of the opened file
     */
    int openFile(String fileName, long timeToClose, TimeUnit unit);

    /**
     * Opens every file of the directory whose name matches the regular expression.
     * 
     * @param regexpFileFilter the regular expression for the file names
     * @param timeToClose the time after which the files are closed
     * @param unit the unit of the time
     * @return the ids of the opened files, mapped by file name
     */
    Map<String, Integer> openFiles(String regexpFileFilter, long timeToClose, TimeUnit unit);

    /**
     * @param fileIds the ids of the files to close
     */
    void closeFiles(int... fileIds);

    /**
     * @param fileId the file id
     * @param nbOfLines the number of lines
     * @return the next lines of the file
     */
    SortedMap<Long, String> getNextLines(int fileId, int nbOfLines);

    /**
     * @param fileId the file id
     * @param startLineNumber the first line
     * @param howMany the number of lines; a negative number reads backwards, ending at the start line
     * @return the lines read
     */
    SortedMap<Long, String> getLines(int fileId, long startLineNumber, long howMany);

    /**
     * @param fileId the file id
     * @param lineNr the line in the middle
     * @param howMany the number of lines on each side
     * @return the line and the lines around it
     */
    SortedMap<Long, String> getAdjacentLines(int fileId, long lineNr, long howMany);

    /**
     * @param fileId the file id
     * @return the number of lines of the file
     */
    long getLineCount(int fileId);

    /**
     * @param fileId the file id
     * @param regexp the pattern
     * @param mode how the pattern is matched
     * @return the matching lines
     */
    SortedMap<Long, String> grep(int fileId, String regexp, FileGrepMode mode);

    /**
     * @param patternRegexp the pattern
     * @param mode how the pattern is matched
     * @param fileIds the file ids
     * @return the matching lines, mapped by file id
     */
    Map<Integer, SortedMap<Long, String>> grepFiles(String patternRegexp, FileGrepMode mode, int... fileIds);

}
