package com.telsaria.studio.common.model.module;

/**
 * Desktop module that is flagged only as a desktop jar.
 */
public class ReportsDesktopModule extends DesktopModule {
    public ReportsDesktopModule(Project baseProject) {
        super(baseProject, "reports-desktop");
    }
}
