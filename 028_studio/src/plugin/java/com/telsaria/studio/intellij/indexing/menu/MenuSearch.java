package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

/**
 * Provides menu items search by id.
 */
public abstract class MenuSearch {

    /**
     * Project-level service lookup for the menu search of this project.
     */
    public static MenuSearch getInstance(Project project) {
        return ServiceManager.getService(project, MenuSearch.class);
    }

    /**
     *
     * @param menuId the id of a menu item or a screen which is launched by the item
     */
    public abstract void findById(String menuId, Processor<MenuItem> processor);

    /**
     * Walks menu items from indexed menu files within the scope. A false result from the processor
     * ends the walk.
     */
    public abstract void processMenuItems(GlobalSearchScope scope, Processor<MenuItem> processor);
}
