/*
 * Creates new views that extend existing ones with one extra attribute and switches chosen screen
 * data objects to the new views. execute runs run inside a single write command named "Update
 * View". For each task, run looks up the views config file, adds a view that names
 * viewToExtendName as parent and holds the task's attribute, rewrites the view attribute of each
 * container's data object, and saves the config.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ViewExtender {
    private Project project;
    private final Collection<ViewExtendTask> tasks;
    private final SearchHelper searchHelper;
    private final CubaModuleManager moduleManager;
    private final DataObjectXmlFactory datasourceXmlFactory;
    private final DataObjectXmlFactory dataContainerXmlFactory;
    private final Logger logger = Logger.getInstance(ViewExtender.class);

    public ViewExtender(@NotNull Project project, Collection<ViewExtendTask> tasks) {
        this.project = project;
        this.tasks = tasks;

        this.searchHelper = SearchHelper.getInstance(project);
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.datasourceXmlFactory = new DataSourceXmlFactory(project);
        this.dataContainerXmlFactory = new DataContainerXmlFactory(project);
    }

    public void execute() {
        WriteCommandAction.writeCommandAction(project)
                .withName("Update View")
                .run(this::run);
    }

    private void run() {
        for (ViewExtendTask task : tasks) {
            // The config lookup repeats for each task, searching the main module of
            // CubaModule.GLOBAL for "cuba.viewsConfig" files. When none is found, this task is
            // skipped with an error log and the remaining tasks still run.
            List<XmlFile> xmlConfigFiles = searchHelper.findXmlConfigFiles(moduleManager.getModuleMain(CubaModule.GLOBAL),
                    "cuba.viewsConfig", false);

            if (xmlConfigFiles.isEmpty()) {
                logger.error("Unable to find appropriate view config to save extended view");
                continue;
            }

            // Only the first config file found receives the new view.
            ViewConfig viewConfig = ViewConfig.getInstance(xmlConfigFiles.get(0));
            ViewPsi extendedView = viewConfig.addView();
            extendedView.setName(task.newName);
            extendedView.setEntity(task.entity);
            extendedView.addProperty(task.attribute.getName());
            extendedView.setParentName(task.viewToExtendName);

            // Every listed container's data object is switched to the new view name before this
            // task's config is saved.
            for (AttributesContainerInfo container : task.containersToReplace) {
                replaceViewInContainer(container, task.newName);
            }

            viewConfig.save();
        }
    }

    private void replaceViewInContainer(AttributesContainerInfo container, String viewName) {
        // Legacy screens go through the datasource factory and other screens through the data
        // container factory; both look up the data object by the container's datasource id.
        XmlTag dataObjectXmlTag = container.isLegacyScreen()
                ? datasourceXmlFactory.getOrCreateDataObject(container.getScreen(), container.getDatasourceId())
                : dataContainerXmlFactory.getOrCreateDataObject(container.getScreen(), container.getDatasourceId());

        // When no data object comes back, the error is logged and this container keeps its old
        // view.
        if (dataObjectXmlTag == null) {
            logger.error("Unable to find ds " + container.getDatasourceId() + " in screen " + container.getScreen().getId());
            return;
        }

        dataObjectXmlTag.setAttribute("view", viewName);

    }
}
