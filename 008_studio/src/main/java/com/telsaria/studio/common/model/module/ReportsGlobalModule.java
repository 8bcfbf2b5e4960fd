/*
 * A GlobalModule2 fixed to the "reports-global" artifact, adding nothing else.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;

public class ReportsGlobalModule extends GlobalModule2 {
    public ReportsGlobalModule(BaseProject baseProject) {
        super(baseProject, "reports-global");
    }
}
