package com.telsaria.studio.common.model.module;

import java.util.ArrayList;
import java.util.List;

public class FtsWebModule extends WebModule {
    public FtsWebModule(Project baseProject) {
        super(baseProject, "fts-web");
    }

    /**
     * A single compile dependency built through the getModelGAV hook. The model project reaches
     * only that hook.
     */
    @Override
    public List<String> getModelDependencies(com.telsaria.studio.common.model.Project project) {
        List<String> list = new ArrayList<>();
        list.add("compile(\"" + getModelGAV(project) + "\")");
        return list;
    }
}
