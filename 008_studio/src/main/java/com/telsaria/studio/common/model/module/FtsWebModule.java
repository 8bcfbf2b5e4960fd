/*
 * A web module for the "fts-web" artifact. Its project-aware dependency list holds one compile
 * entry built from getModelGAV, which WebModule returns as plain getGAV.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.ArrayList;
import java.util.List;

public class FtsWebModule extends WebModule {
    public FtsWebModule(BaseProject baseProject) {
        super(baseProject, "fts-web");
    }

    @Override
    public List<String> getDependencies(com.telsaria.studio.common.model.Project project) {
        List<String> list = new ArrayList<>();
        list.add("compile(\"" + getModelGAV(project) + "\")");
        return list;
    }
}
