/*
 * Declares the reports project's global module under the artifact name "reports-global".
 */
package com.telsaria.studio.common.model.base;

public class ReportsGlobalModule extends GlobalModule {
    public ReportsGlobalModule(BaseProject baseProject) {
        super(baseProject, "reports-global");
    }
}
