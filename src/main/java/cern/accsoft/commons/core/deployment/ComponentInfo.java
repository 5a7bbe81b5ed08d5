package cern.accsoft.commons.core.deployment;

/**
 * Information about one deployed component (a jar of the class path).
 */
public interface ComponentInfo {

    /**
     * @return the name of the component
     */
    String getName();

}
