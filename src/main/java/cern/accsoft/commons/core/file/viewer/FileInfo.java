package cern.accsoft.commons.core.file.viewer;

/**
 * Name, size and modification time of a file.
 */
public interface FileInfo {

    /**
     * @return the file name
     */
    String getName();

    /**
     * @return the size in bytes
     */
    long getSize();

    /**
     * @return the time of the last modification, in milliseconds since the epoch
     */
    long getLastModified();

}
