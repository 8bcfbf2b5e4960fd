/*
 * Menu action that runs the project's database update through DbUtils. It inherits the
 * DatabaseAction rule that disables it while the application is running or starting.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;

public class UpdateDatabase extends DatabaseAction {

    public UpdateDatabase() {
        super(AppResourceBundle.message("ToolsPanel.updateDb"), CubaIcons.Menu.UpdateDatabase, project -> DbUtils.getInstance(project).updateDatabase());
    }
}
