package cern.accsoft.commons.core.deployment;

/**
 * Selects the components a {@link DeploymentInfoService} reports.
 */
public interface ComponentInfoFilter {

    /**
     * @param componentInfo the component found
     * @return true if the component is to be reported
     */
    boolean isAccepted(ComponentInfo componentInfo);

}
