package cern.accsoft.commons.core.file;

import java.util.SortedMap;

/**
 * Access to the lines of a text file by their numbers, starting at 1. Line maps are keyed by line number.
 */
public interface LineNumberRandomAccessFile {

    /**
     * Closes the file.
     */
    void close();

    /**
     * @return true until the file is closed
     */
    boolean isOpen();

    /**
     * @param lineNbr the line number
     * @return the line with this number
     */
    String getLine(long lineNbr);

    /**
     * @return the number of the line the next call to {@link #getNextLines(long)} starts at
     */
    long getLineNumber();

    /**
     * Moves the position of {@link #getNextLines(long)} to the given line.
     * 
     * @param lineNumber the line number
     */
    void setLineNumber(long lineNumber);

    /**
     * @param startLineNumber the first line
     * @param howMany the number of lines; a negative number reads backwards, ending at the start line
     * @return the lines read
     */
    SortedMap<Long, String> getLines(long startLineNumber, long howMany);

    /**
     * @param lineNr the line in the middle
     * @param howMany the number of lines on each side
     * @return the line and the lines around it
     */
    SortedMap<Long, String> getAdjacentLines(long lineNr, long howMany);

    /**
     * @param nbOfLines the number of lines
     * @return the next lines from the current position, which moves past them
     */
    SortedMap<Long, String> getNextLines(long nbOfLines);

    /**
     * @param regexp the pattern
     * @param mode how the pattern is matched
     * @return the matching lines
     */
    SortedMap<Long, String> grep(String regexp, FileGrepMode mode);

    /**
     * @return the number of lines of the file
     */
    long getLineCount();

}
