/*
 * A WebModule for the "reports-web" artifact. Its getDependencies override returns WebModule's
 * list unchanged: a single compile entry.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import java.util.List;

public class ReportsWebModule extends WebModule {
    public ReportsWebModule(BaseProject baseProject) {
        super(baseProject, "reports-web");
    }

    @Override
    public List<String> getDependencies() {
        return super.getDependencies();
    }
}
