/*
 * Menu action that runs database creation for the project through DbUtils. It uses the
 * DatabaseAction flow, which blocks the action while the application is running or starting.
 * Through overrides it also supplies single and all-databases captions and a task prefix.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;

import org.jetbrains.annotations.NotNull;

public class CreateDatabase extends DatabaseAction {

    public CreateDatabase() {
        super(AppResourceBundle.message("ToolsPanel.createDb"), CubaIcons.Menu.CreateDatabase, project -> DbUtils.getInstance(project).createDatabase());
    }

    @NotNull
    @Override
    protected String getSingleCaption() {
        return AppResourceBundle.message("ToolsPanel.createDb");
    }

    @NotNull
    @Override
    protected String getMultipleCaption() {
        return AppResourceBundle.message("ToolsPanel.createAllDb");
    }

    @Override
    protected String getDbTaskPrefix() {
        return "createDb";
    }
}
