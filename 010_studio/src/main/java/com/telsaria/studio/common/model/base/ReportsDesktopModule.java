/*
 * Declares the reports project's desktop module under the artifact name "reports-desktop".
 */
package com.telsaria.studio.common.model.base;

public class ReportsDesktopModule extends DesktopModule {
    public ReportsDesktopModule(BaseProject baseProject) {
        super(baseProject, "reports-desktop");
    }
}
