/*
 * A DesktopModule fixed to the "reports-desktop" artifact, with no behaviour of its own.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;

public class ReportsDesktopModule extends DesktopModule {
    public ReportsDesktopModule(BaseProject baseProject) {
        super(baseProject, "reports-desktop");
    }
}
