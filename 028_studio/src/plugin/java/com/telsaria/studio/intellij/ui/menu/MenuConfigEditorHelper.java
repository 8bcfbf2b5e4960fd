/*
 * Wraps the menu designer's edits in IDE write commands with global undo, so they can be undone
 * together. Adding an item runs a creation dialog and then writes the parent model back through
 * the menu controller into the config's root element. Switching composite mode rewrites the
 * module's cuba.menuConfig property. All commands from one helper share one group id.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.md.MenuController;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;

class MenuConfigEditorHelper {

    /**
     * Shared by every helper; each constructor takes the next value, so the first helper gets
     * MenuDesignerWriter_0 and the second MenuDesignerWriter_1.
     */
    private static int MY_COMMAND_GROUP_COUNTER = 0;

    /**
     * Passed to every write command this helper runs, so they all fall in one undo group.
     */
    private final String writeActionGroupId;

    private MenuConfig config;
    private PsiMenuItem menuItem;
    private Project project;
    private MenuController menuController;
    private AppPropertiesFacade propertiesFacade;

    MenuConfigEditorHelper(MenuConfig config, Project project) {
        this.writeActionGroupId = "MenuDesignerWriter_" + (MY_COMMAND_GROUP_COUNTER++);

        this.config = config;
        // The config's root is the plug-in's MenuItem: its element is read as a PsiMenuItem here.
        this.menuItem = PsiMenuItem.create(config.getRoot().getConfigItem());
        this.project = project;
        this.propertiesFacade = AppPropertiesFacade.getInstance(project);
        menuController = MenuController.getInstance(project);
    }

    /**
     * Returns null with nothing written if the dialog is cancelled. On OK it commits the whole
     * parent model, not just the new item, and returns the created item.
     */
    public MenuItemModel addItem(MenuItem item, MenuItemModel model, String title) {
        MenuItemCreationDialog dialog = new MenuItemCreationDialog(project, model, item, title);
        dialog.show();

        if (!dialog.isOK())
            return null;

        MenuItemModel menuItem = dialog.getMenuItem();

        commit("Add Menu Item", model);

        return menuItem;
    }

    public MenuItemModel addItem(MenuItem item, MenuItemModel model) {
        return addItem(item, model, null);
    }

    /**
     * Does nothing until the project is initialized; otherwise writes the model into the root
     * element inside a named, globally undoable command.
     */
    void commit(String commandName, MenuItemModel model) {
        if (!project.isInitialized())
            return;

        WriteCommandAction.writeCommandAction(project)
            .withGroupId(writeActionGroupId)
            .withName(commandName)
            .withGlobalUndo()
            .run(() -> {
                menuController.commit(model, menuItem);
            });
    }

    public void commitCompositeMode(boolean composite) {
        if (!project.isInitialized())
            return;

        WriteCommandAction.writeCommandAction(project)
            .withGroupId(writeActionGroupId)
            .withName("Change Menu Mode")
            .withGlobalUndo()
            .run(() -> {
                // Writes only when the requested mode differs from the one the controller reports
                // now.
                if (composite != isCompositeMode()) {
                    // Drops the path's first character, for example "/a/menu.xml" becomes
                    // "a/menu.xml".
                    String resourcePath = SearchHelper.getInstance(project)
                        .getResourcePath(config.getDocument())
                        .substring(1);

                    CubaModule cubaModule = config.getCubaModule();
                    // Without a module there is no property to change, so the mode stays as it is.
                    if (cubaModule == null)
                        return;

                    // The property is changed only when its current values already contain this
                    // path.
                    if (propertiesFacade.getProperties(cubaModule, "cuba.menuConfig").contains(resourcePath)) {

                        // composite mode is marked by a '+' prefix on the cuba.menuConfig value
                        if (composite)
                            propertiesFacade.setPropertyForce(cubaModule, "cuba.menuConfig", "+" + resourcePath);
                        else
                            propertiesFacade.setPropertyForce(cubaModule, "cuba.menuConfig", resourcePath);
                    }
                }
            });
    }

    boolean isCompositeMode() {
        return menuController.isComposite(menuItem);
    }

    /**
     * Lets other code run its commands in the same undo group.
     */
    String getWriteActionGroupId() {
        return writeActionGroupId;
    }
}
