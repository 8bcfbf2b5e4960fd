/*
 * Declares the "fts-web" module and turns a project's use of it into a single compile dependency
 * line.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class FtsWebModule extends WebModule {

    public FtsWebModule(BaseProject baseProject) {
        super(baseProject, "fts-web");
    }

    @Override
    public List<String> getDependencies(Project project) {
        List<String> dependencies = new ArrayList<>();
        // If getCoordinates returns "a:fts-web:1", the line reads compile("a:fts-web:1"); a new
        // list is built on each call.
        dependencies.add("compile(\"" + getCoordinates(project) + "\")");
        return dependencies;
    }
}
