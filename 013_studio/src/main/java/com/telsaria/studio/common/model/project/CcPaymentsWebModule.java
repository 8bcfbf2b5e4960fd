/*
 * Web module "ccpayments-web" whose per-project dependencies are a single compile line built from
 * getGavFor(project).
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class CcPaymentsWebModule extends WebModule {

    public CcPaymentsWebModule(BaseProject baseProject) {
        super(baseProject, "ccpayments-web");
    }

    @Override
    public List<String> getDependenciesFor(Project project) {
        // A new list is built on each call, so callers may append to it.
        List<String> dependencies = new ArrayList<>();
        dependencies.add("compile(\"" + getGavFor(project) + "\")");
        return dependencies;
    }
}
