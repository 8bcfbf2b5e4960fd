/*
 * Lets the deployment page validate, change-check and commit each settings panel.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

public interface DeploymentDesignPanel {

    void commit();

    boolean validate();

    boolean isModified();

}
