/*
 * Declares the "reports-core" module and adds its database scripts to the inherited dependency
 * lines.
 */
package com.telsaria.studio.common.model.base;

import java.util.List;

public class ReportsCoreModule extends CoreModule {
    public ReportsCoreModule(BaseProject baseProject) {
        super(baseProject, "reports-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();

        // If getGAV returns "g:reports-core:1", this adds dbscripts("g:reports-core:1:db@zip"); it
        // needs a mutable list from super.
        dependencies.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return dependencies;
    }
}
