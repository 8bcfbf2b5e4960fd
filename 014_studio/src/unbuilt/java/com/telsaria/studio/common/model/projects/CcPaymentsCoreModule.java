/*
 * Defines the credit card payments core module "ccpayments-core", which adds a database scripts
 * archive entry to the dependencies inherited from the module template.
 */
package com.telsaria.studio.common.model.projects;

import java.util.List;

public class CcPaymentsCoreModule extends ModuleTemplate {
    public CcPaymentsCoreModule(BaseProject project) {
        super(project, "ccpayments-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        // Uses the module's GAV with the ":db@zip" suffix so that the database scripts archive
        // becomes a dbscripts dependency.
        dependencies.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return dependencies;
    }
}
