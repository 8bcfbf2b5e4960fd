/*
 * Init-script tab for 30.create-db.sql under the data label, with the file name as tooltip. Its
 * prefix, 30, follows the tables and constraints scripts.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.intellij.openapi.project.Project;

public class InitDataTab extends CodeBrowserTab {

    public InitDataTab(Project project, String text) {
        super(project, DbUpdatesBundle.message("DbUpdatesPage.dataTab"),
                "30.create-db.sql", text, null, "30.create-db.sql");
    }
}
