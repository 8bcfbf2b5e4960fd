package com.telsaria.studio.common.model.module;

/**
 * Global module, flagged as a core, web and portal jar.
 */
public class ReportsGlobalModule extends GlobalModule2 {
    public ReportsGlobalModule(Project baseProject) {
        super(baseProject, "reports-global");
    }
}
