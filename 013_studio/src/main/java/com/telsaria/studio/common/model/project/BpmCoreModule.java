/*
 * Core module named "bpm-core". Its dependencies are the inherited list plus a db zip entry built
 * from this module's coordinates.
 */
package com.telsaria.studio.common.model.project;

import java.util.List;

public class BpmCoreModule extends CoreModule {

    public BpmCoreModule(BaseProject project) {
        super(project, "bpm-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> result = super.getDependencies();
        result.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return result;
    }
}
