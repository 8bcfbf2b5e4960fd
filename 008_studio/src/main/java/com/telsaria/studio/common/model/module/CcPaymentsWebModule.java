/*
 * Web module named ccpayments-web whose dependency list holds a single compile entry for the given
 * project's model artifact.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.ArrayList;
import java.util.List;

public class CcPaymentsWebModule extends WebModule {

    public CcPaymentsWebModule(BaseProject baseProject) {
        super(baseProject, "ccpayments-web");
    }

    @Override
    public List<String> getDependencies(com.telsaria.studio.common.model.Project langProject) {
        // The list starts empty, not from the inherited dependencies, so the model artifact is the
        // only entry returned.
        List<String> dependencies = new ArrayList<>();
        dependencies.add("compile(\"" + getModelGAV(langProject) + "\")");

        return dependencies;
    }

}
