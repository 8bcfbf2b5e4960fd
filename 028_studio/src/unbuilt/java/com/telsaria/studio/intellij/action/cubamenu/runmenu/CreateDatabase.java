package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;

public class CreateDatabase extends DatabaseAction {

    public CreateDatabase() {
        // DatabaseAction stores this lambda and runs it only when the action fires, not at
        // construction.
        super(AppResourceBundle.message("ToolsPanel.createDb"), CubaIcons.Menu.CreateDatabase, project -> DbUtils.getInstance(project).createDatabase());
    }
}
