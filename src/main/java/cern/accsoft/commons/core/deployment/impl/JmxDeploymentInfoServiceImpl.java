/*
 * Exposes the deployment service's text report through the JmxDeploymentInfoService interface,
 * passing each call to one wrapped service. The no-argument and filter constructors build their
 * own DeploymentInfoServiceImpl to wrap.
 */
package cern.accsoft.commons.core.deployment.impl;

import cern.accsoft.commons.core.deployment.ComponentInfoFilter;
import cern.accsoft.commons.core.deployment.DeploymentInfoService;
import cern.accsoft.commons.core.deployment.JmxDeploymentInfoService;

import org.springframework.util.Assert;

/**
 * Simple jmx wrapper around the deployment info service. For now it only wraps around the getComponentInfoAsText method
 */
public class JmxDeploymentInfoServiceImpl implements JmxDeploymentInfoService {

    private DeploymentInfoService deploymentInfoService;

    public JmxDeploymentInfoServiceImpl() {
        this(new DeploymentInfoServiceImpl());
    }

    public JmxDeploymentInfoServiceImpl(ComponentInfoFilter componentInfoFilter) {
        // The cast below holds because this chained constructor always wraps a
        // DeploymentInfoServiceImpl. The filter is set before any lookup, so the first scan uses
        // it.
        this(new DeploymentInfoServiceImpl());
        ((DeploymentInfoServiceImpl) this.deploymentInfoService).setFilter(componentInfoFilter);
    }

    public JmxDeploymentInfoServiceImpl(DeploymentInfoService deploymentInfoService) {
        // A null service is rejected at once with an IllegalArgumentException rather than failing
        // on the first call.
        Assert.notNull(deploymentInfoService, "No deployment information service provided!");
        this.deploymentInfoService = deploymentInfoService;
    }

    @Override
    public String getComponentInfoAsText() {
        return this.deploymentInfoService.getComponentInfoAsText();
    }

}
