/*
 * Global module with the fixed artifact name reports-global.
 */
package com.telsaria.studio.common.model.project;

public class ReportsGlobalModule extends GlobalModule {
    public ReportsGlobalModule(BaseProject baseProject) {
        super(baseProject, "reports-global");
    }
}
