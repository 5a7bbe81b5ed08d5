package cern.accsoft.commons.core.deployment;

import javax.management.MXBean;

/**
 * The JMX face of the {@link DeploymentInfoService}.
 */
@MXBean
public interface JmxDeploymentInfoService {

    /**
     * @return one line per component
     */
    String getComponentInfoAsText();

}
