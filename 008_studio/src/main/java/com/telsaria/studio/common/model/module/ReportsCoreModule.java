/*
 * The reports core module: its dependency list is the superclass list plus a dbscripts entry for
 * the module's own coordinates.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.List;

public class ReportsCoreModule extends CoreModule {
    public ReportsCoreModule(BaseProject baseProject) {
        super(baseProject, "reports-core");
    }

    @Override
    public List<String> getDependencies() {
        // The inherited list is added to in place, so the superclass must return a list that
        // accepts add.
        List<String> deps = super.getDependencies();

        // Example: "dbscripts(\"com.telsaria.reports:reports-core:$cubaVersion:db@zip\")", which
        // selects the db classifier as a zip.
        String dependency = "dbscripts(\"" + getGAV() + ":db@zip\")";
        deps.add(dependency);

        return deps;
    }
}
