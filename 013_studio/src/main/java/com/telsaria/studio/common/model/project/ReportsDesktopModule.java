/*
 * Desktop module with the fixed artifact name reports-desktop.
 */
package com.telsaria.studio.common.model.project;

public class ReportsDesktopModule extends DesktopModule {
    public ReportsDesktopModule(BaseProject baseProject) {
        super(baseProject, "reports-desktop");
    }
}
