/*
 * Lists the configuration files of one module kind as file nodes, resolved against that kind's
 * main module. In order, it gathers XML files named by the module's config properties, then a
 * fixed set of well-known XML file names. After those come the app property files of each
 * application context in scope, the project-root app-component.xml for the global module only, and
 * profile app properties files.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.appcomponent.AppProperties;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.AppPropertyFileChain;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class ModuleConfigsSection extends CubaSection {
    private final CubaModule cubaModule;
    private final StudioProject studioProject;
    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final ApplicationContextService appContextService;
    private final CubaModuleManager moduleManager;

    protected ModuleConfigsSection(Project project, String name, ViewSettings viewSettings, int weight, CubaModule cubaModule) {
        super(project, name, viewSettings, weight, AllIcons.Nodes.ConfigFolder);
        this.cubaModule = cubaModule;
        studioProject = StudioProject.getInstance(myProject);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        searchHelper = SearchHelper.getInstance(myProject);
        appContextService = ApplicationContextService.getInstance(myProject);
        moduleManager = CubaModuleManager.getInstance(myProject);
    }

    @NotNull
    @Override
    protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
        // Without a main module there is nothing to resolve properties against, so the section
        // stays empty.
        Module moduleMain = moduleManager.getModuleMain(cubaModule);
        if (moduleMain == null) {
            return Collections.emptyList();
        }

        List<AbstractTreeNode<?>> nodes = new ArrayList<>();
        // The lookups are concatenated in this order without removing duplicates, and that order
        // is the order of the children.
        getXmlConfigFiles(cubaModule, moduleMain)
                .append(getAppPropertyFiles(moduleMain))
                .append(getAppComponentXml())
                .append(searchHelper.findProfileAppPropertiesFiles(cubaModule, moduleMain))
                .map(file -> createPsiFileNode(file))
                .forEach(nodes::add);
        return nodes;
    }

    public CubaModule getCubaModule() {
        return cubaModule;
    }

    /**
     * Config property names come from AppProperties for this module kind and are resolved against
     * moduleMain. The fixed file names are searched in the scope of the module's root directories.
     * select narrows the stream to PsiFile.
     */
    private StreamEx<PsiFile> getXmlConfigFiles(CubaModule cubaModule, Module moduleMain) {
        GlobalSearchScope searchScope =
                moduleManager.getModulesRootDirsScope(cubaModule);

        return StreamEx.of(AppProperties.getConfigPropertyNames(cubaModule))
                .flatMap(cfg -> getFilesByConfigName(moduleMain, cfg))
                .append(searchHelper.findFilesByName("context.xml", XmlFile.class, searchScope))
                .append(searchHelper.findFilesByName("web.xml", XmlFile.class, searchScope))
                .append(searchHelper.findFilesByName("AppWidgetSet.gwt.xml", XmlFile.class, searchScope))
                .append(searchHelper.findFilesByName("screens.xml", XmlFile.class, searchScope))
                .select(PsiFile.class);
    }

    private StreamEx<XmlFile> getFilesByConfigName(Module module, String configName) {
        // This property holds store names rather than files. Each name p becomes the property
        // cuba.persistenceConfig_p, so names a and b collect the XML files of
        // cuba.persistenceConfig_a and cuba.persistenceConfig_b. An unset property adds nothing.
        if (configName.equals("cuba.additionalStores")) {
            String prop = appPropertiesFacade.getProperty(module, configName, false);
            if (prop == null)
                return StreamEx.empty();

            return StreamEx.of(DataStore.NAMES_SPLITTER.split(prop).iterator())
                    .flatCollection(p -> searchHelper.findXmlConfigFiles(
                            module, "cuba.persistenceConfig_" + p, false));
        } else {
            // Any other property names XML config files directly.
            return StreamEx.of(
                    searchHelper.findXmlConfigFiles(module, configName, false));
        }
    }

    /**
     * Only contexts that isContextInScope accepts for this main module contribute. Each context's
     * property file chain is loaded, and its properties files are turned into their containing PSI
     * files.
     */
    private StreamEx<PsiFile> getAppPropertyFiles(Module moduleMain) {
        return StreamEx.of(appContextService.getAllContexts())
                .filter(context -> appContextService.isContextInScope(moduleMain, context))
                .map(context -> appContextService.loadAppPropertyFiles(context, false))
                .flatCollection(AppPropertyFileChain::getFiles)
                .map(PropertiesFile::getContainingFile);
    }

    /**
     * app-component.xml belongs only to the global module and is looked up by a path built from
     * the project root path. For other modules, or when the file is missing, the stream is empty.
     */
    private StreamEx<PsiFile> getAppComponentXml() {
        if (cubaModule != CubaModule.GLOBAL) {
            return StreamEx.empty();
        }

        String appComponentName = studioProject.getRootPath() + "/app-component.xml";
        return StreamEx.ofNullable(searchHelper.findFile(appComponentName, XmlFile.class, false));
    }

}
