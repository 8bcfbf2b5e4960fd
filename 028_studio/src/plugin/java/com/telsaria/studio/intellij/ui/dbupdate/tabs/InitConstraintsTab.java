/*
 * Init-script tab for 20.create-db.sql under the constraints label, with the file name as tooltip.
 * Its prefix, 20, ranks it between the tables and data scripts.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.intellij.openapi.project.Project;

public class InitConstraintsTab extends CodeBrowserTab {

    public InitConstraintsTab(Project project, String text) {
        super(project, DbUpdatesBundle.message("DbUpdatesPage.constraintsTab"),
                "20.create-db.sql", text, null,
                "20.create-db.sql");
    }
}
