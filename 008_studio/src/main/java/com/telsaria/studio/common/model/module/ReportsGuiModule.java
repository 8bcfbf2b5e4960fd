/*
 * A GuiModule fixed to the "reports-gui" artifact, adding nothing else.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;

public class ReportsGuiModule extends GuiModule {
    public ReportsGuiModule(BaseProject baseProject) {
        super(baseProject, "reports-gui");
    }
}
