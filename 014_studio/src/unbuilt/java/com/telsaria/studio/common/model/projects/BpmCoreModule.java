/*
 * Defines the BPM core module "bpm-core", which adds a database scripts archive entry to the
 * dependency list that the parent template builds.
 */
package com.telsaria.studio.common.model.projects;

import java.util.List;

public class BpmCoreModule extends ModuleTemplate {
    public BpmCoreModule(BaseProject project) {
        super(project, "bpm-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        // Adds a dbscripts("<GAV>:db@zip") entry so that the module's database scripts archive is
        // pulled in along with the inherited dependencies.
        dependencies.add("dbscripts(\"" + getGAV() + ":db@zip\")");

        return dependencies;
    }
}
