/*
 * Core module named "ccpayments-core". getDependencies appends dbscripts("<GAV>:db@zip") to the
 * list returned by the superclass, taking the coordinates from getGAV.
 */
package com.telsaria.studio.common.model.project;

import java.util.List;

public class CcPaymentsCoreModule extends CoreModule {

    public CcPaymentsCoreModule(BaseProject project) {
        super(project, "ccpayments-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> result = super.getDependencies();
        result.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return result;
    }
}
