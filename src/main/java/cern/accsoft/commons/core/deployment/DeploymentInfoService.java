package cern.accsoft.commons.core.deployment;

import java.util.Map;

/**
 * Gives information about the components deployed with the application.
 */
public interface DeploymentInfoService {

    /**
     * @return the components mapped by their names
     */
    Map<String, ComponentInfo> getComponentInfo();

    /**
     * @param componentName the name of the component
     * @return the component of that name, or null if there is none
     */
    ComponentInfo getComponentInfo(String componentName);

    /**
     * @return one line per component
     */
    String getComponentInfoAsText();

}
