package com.telsaria.studio.common.model.module;

import java.util.List;

public class ReportsWebModule extends WebModule {
    public ReportsWebModule(Project baseProject) {
        super(baseProject, "reports-web");
    }

    /**
     * Adds nothing to WebModule's single compile dependency.
     */
    @Override
    public List<String> getDependencies() {
        return super.getDependencies();
    }
}
