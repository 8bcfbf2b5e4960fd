/*
 * Defines the BPM web module named "bpm-web", adding a web content archive entry to the dependency
 * list that the parent builds.
 */
package com.telsaria.studio.common.model.projects;

import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.WebModule;

import java.util.List;

public class BpmWebModule extends WebModule {
    public BpmWebModule(BaseProject project) {
        super(project, "bpm-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> dependencies = super.getDependencies();
        // Appends an entry of the form webcontent("<GAV>:web@zip") to the list returned by the
        // parent, using this module's GAV coordinate.
        dependencies.add("webcontent(\"" + getGAV() + ":web@zip\")");

        return dependencies;
    }
}
