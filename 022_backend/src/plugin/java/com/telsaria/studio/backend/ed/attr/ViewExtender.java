/*
 * Creates, inside an IntelliJ write command, a new view that extends an existing one by a single
 * attribute, then points screen data objects at that new view. For each ViewExtendTask, run finds
 * the views config XML of the global module and appends a view named newName for the task's
 * entity. That view holds the attribute as its property and viewToExtendName as its parent. run
 * then rewrites the view attribute of each listed container's data object through
 * replaceViewInContainer. The two DataObjectXmlFactory fields split that rewriting between legacy
 * screens and newer ones.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ViewExtender
        extends WriteCommandAction {

    /**
     * Processed in list order by run; each task that finds a config file yields one new view.
     */
    private final List<ViewExtendTask> tasks;
    private final SearchHelper searchHelper;
    private final CubaModuleManager moduleManager;
    /**
     * Chosen per container in replaceViewInContainer: this one for legacy screens,
     * dataContainerXmlFactory for the rest.
     */
    private final DataObjectXmlFactory datasourceXmlFactory;
    private final DataObjectXmlFactory dataContainerXmlFactory;
    private final Logger logger = Logger.getInstance(ViewExtender.class);

    public ViewExtender(@NotNull Project project, List<ViewExtendTask> tasks) {
        super(project, "Update view");
        this.tasks = tasks;

        searchHelper = SearchHelper.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
        datasourceXmlFactory = new DataSourceXmlFactory(project);
        dataContainerXmlFactory = new DataContainerXmlFactory(project);
    }

    @Override
    protected void run(@NotNull Result result) {
        for (ViewExtendTask task : tasks) {
            List<XmlFile> viewConfigFiles = searchHelper.findXmlConfigFiles(moduleManager.getModuleMain(CubaModule.GLOBAL), "cuba.viewsConfig", false);
            // With no config file the whole task is skipped, including its container updates, and
            // the loop goes on to the next task.
            if (viewConfigFiles.isEmpty()) {
                logger.error("Unable to find appropriate view config to save extended view");
                continue;
            }
            // Only the first config file found receives the new view.
            ViewPsi view = ViewConfig.getInstance(viewConfigFiles.get(0)).addView();
            view.setName(task.newName);
            view.setEntity(task.entity);
            view.addProperty(task.attribute.getName());
            // The new view declares just the added attribute and records the extended view as its
            // parent.
            view.setParentName(task.viewToExtendName);
            for (AttributesContainerInfo container : task.containersToReplace) {
                replaceViewInContainer(container, task.newName);
            }
        }
    }

    private void replaceViewInContainer(AttributesContainerInfo container, String viewName) {

        // A null result from the factory is logged and leaves only this container unchanged; the
        // remaining containers of the task are still updated.
        XmlTag ds = container.isLegacyScreen() ?
                datasourceXmlFactory.getOrCreateDataObject(container.getScreen(), container.getDatasourceId()) :
                dataContainerXmlFactory.getOrCreateDataObject(container.getScreen(), container.getDatasourceId());
        if (ds == null) {
            logger.error("Unable to find ds " + container.getDatasourceId() + " in screen " + container.getScreen().getId());
            return;
        }
        // Overwrites any existing view attribute, so the data object now loads the new view.
        ds.setAttribute("view", viewName);
    }

    /**
     * Holder of one extension request: the entity, the view being extended, the attribute to add,
     * the new view's name and the screen containers whose data objects should switch to it.
     */
    public static class ViewExtendTask {
        Entity entity;
        String viewToExtendName;
        EntityAttribute attribute;
        String newName;
        List<AttributesContainerInfo> containersToReplace;

        public ViewExtendTask(Entity entity,
                              String viewToExtendName,
                              EntityAttribute attribute,
                              String newName,
                              List<AttributesContainerInfo> containersToReplace) {
            this.entity = entity;
            this.viewToExtendName = viewToExtendName;
            this.attribute = attribute;
            this.newName = newName;
            this.containersToReplace = containersToReplace;
        }

        public List<AttributesContainerInfo> getContainersToReplace() {
            return containersToReplace;
        }
    }
}
