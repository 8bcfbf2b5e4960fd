/*
 * Init-script tab for 10.create-db.sql under the init label, with the file name as tooltip. Its
 * prefix, 10, puts it before the constraints and data scripts.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.intellij.openapi.project.Project;

public class InitTablesTab extends CodeBrowserTab {
    public InitTablesTab(Project project, String text) {
        super(project, DbUpdatesBundle.message("DbUpdatesPage.initTab"),
                "10.create-db.sql", text, null, "10.create-db.sql");
    }
}
