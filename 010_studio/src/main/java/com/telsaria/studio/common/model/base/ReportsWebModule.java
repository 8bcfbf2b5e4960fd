/*
 * Declares the "reports-web" module, whose dependency lines are exactly the inherited ones, with
 * nothing added.
 */
package com.telsaria.studio.common.model.base;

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
