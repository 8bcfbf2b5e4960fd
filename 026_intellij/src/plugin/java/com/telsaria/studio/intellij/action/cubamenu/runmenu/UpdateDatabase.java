/*
 * Declares the run-menu action that updates project databases. It supplies the captions for the
 * single-database and all-databases cases and a task prefix. Its constructor hands a label, an
 * icon and a per-project callback to the DatabaseAction base.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;

import org.jetbrains.annotations.NotNull;

public class UpdateDatabase extends DatabaseAction {

    @NotNull
    @Override
    protected String getSingleCaption() {
        return AppResourceBundle.message("ToolsPanel.updateDb");
    }

    @NotNull
    @Override
    protected String getMultipleCaption() {
        return AppResourceBundle.message("ToolsPanel.updateAllDb");
    }

    @Override
    protected String getDbTaskPrefix() {
        return "updateDb";
    }

    public UpdateDatabase() {
        // The callback gets the project and asks that project's DbUtils instance to update all
        // databases. The single-database caption is reused here as the action label.
        super(AppResourceBundle.message("ToolsPanel.updateDb"),
                CubaIcons.Menu.UpdateDatabase,
                project -> DbUtils.getInstance(project).updateAllDatabase());
    }
}
