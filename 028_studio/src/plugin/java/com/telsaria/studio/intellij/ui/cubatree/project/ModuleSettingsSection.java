/*
 * Builds a project-tree section that lists one module's configuration files. getChildren gathers
 * XML files named by the module's config properties, context.xml and web.xml found in the module's
 * root dirs, and the app property files of every context in scope of the module's main IDE module.
 * For the GLOBAL module it also adds app-component.xml from the project root. containsImpl checks
 * a single file cheaply by location, extension and name, and only then falls back to loading the
 * app property files. The constructor fetches the services once, and both methods reuse them.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.appcomponent.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.AppPropertyFileChain;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class ModuleSettingsSection extends CubaSection {
    /**
     * These names are accepted by containsImpl whatever the config properties say. context.xml and
     * web.xml are also searched by name in getXmlConfigFiles, and app-component.xml is added for
     * GLOBAL only.
     */
    private static final Set<String> CONSTANT_FILE_NAMES = ImmutableSet.of("context.xml", "web.xml", "app-component.xml");
    /**
     * getExtension is compared as it stands, so "XML" in capitals is rejected. A file with no
     * extension gives null, which this set does not contain.
     */
    private static final Set<String> EXTENSIONS =
            ImmutableSet.of("xml", "properties");

    private CubaModule cubaModule;

    private StudioProject studioProject;
    private AppPropertiesFacade appPropertiesFacade;
    private SearchHelper searchHelper;
    private ApplicationContextService appContextService;
    private CubaModuleManager moduleManager;

    /**
     * The services are looked up here once and reused by every later getChildren and containsImpl
     * call.
     */
    protected ModuleSettingsSection(Project project, String name, ViewSettings viewSettings, int weight, CubaModule cubaModule) {
        super(project, name, viewSettings, weight, CubaIcons.Tree.Core);

        this.cubaModule = cubaModule;

        studioProject = StudioProject.getInstance(myProject);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        searchHelper = SearchHelper.getInstance(myProject);
        appContextService = ApplicationContextService.getInstance(myProject);
        moduleManager = CubaModuleManager.getInstance(myProject);
    }

    @Override
    public @NotNull Collection<? extends AbstractTreeNode> getChildren() {
        // Without a main IDE module there is nothing to search, so the section has no children.
        Module moduleMain = moduleManager.getModuleMain(cubaModule);
        if (moduleMain == null)
            return Collections.emptyList();

        // Nodes keep the order of the appends: XML configs, then app property files, then
        // app-component.xml. No distinct step is applied, so a file reached by two routes is
        // passed to createPsiFileNode twice.
        return getXmlConfigFiles(cubaModule, moduleMain)
                .append(getAppPropertyFiles(moduleMain))
                .append(getAppComponentXml())
                .map(this::createPsiFileNode)
                .toImmutableList();
    }

    @Override
    public boolean containsImpl(@NotNull VirtualFile file) {
        // The cheap checks come first, so directories, files outside the module's root dirs and
        // files with other extensions are rejected before any search runs.
        if (!file.isDirectory()
                && moduleManager.getModulesRootDirsScope(cubaModule).accept(file)
                && EXTENSIONS.contains(file.getExtension())) {

            if (CONSTANT_FILE_NAMES.contains(file.getName())
                    || getConfigPropertyNames(cubaModule).contains(file.getName()))
                return true;

            // As a last resort the code loads the property-file chains of every context in scope
            // and compares files by VirtualFile equality.
            Module moduleMain = moduleManager.getModuleMain(cubaModule);
            return getAppPropertyFiles(moduleMain).anyMatch(psiFile -> psiFile.getVirtualFile().equals(file));
        }
        return false;
    }

    public CubaModule getCubaModule() {
        return cubaModule;
    }

    /**
     * Files named by config properties come first, then context.xml and web.xml. select narrows
     * the XmlFile elements to a PsiFile stream.
     */
    private StreamEx<PsiFile> getXmlConfigFiles(CubaModule cubaModule, Module moduleMain) {
        GlobalSearchScope moduleScope = moduleManager.getModulesRootDirsScope(cubaModule);

        return StreamEx.of(getConfigPropertyNames(cubaModule))
                .flatMap(configName -> getFilesByConfigName(moduleMain, configName))
                .append(searchHelper.findFilesByName("context.xml", XmlFile.class, moduleScope))
                .append(searchHelper.findFilesByName("web.xml", XmlFile.class, moduleScope))
                .select(PsiFile.class);
    }

    // The built AppProperties lists the names by the web studio's Scope: the module's names are those
    // of the Scope of the same name, and a module without one has none.
    private static List<String> getConfigPropertyNames(CubaModule cubaModule) {
        return Arrays.stream(Scope.values())
                .filter(scope -> scope.name().equals(cubaModule.name()))
                .findFirst()
                .map(AppProperties::getConfigPropertyNames)
                .orElse(Collections.emptyList());
    }

    private StreamEx<XmlFile> getFilesByConfigName(Module module, String configName) {
        // The value of cuba.additionalStores is a list of store names, not a file path, so it is
        // expanded rather than searched directly.
        if (configName.equals("cuba.additionalStores")) {
            String addStores = appPropertiesFacade.getProperty(module, configName, false);
            // For example, a value naming stores a and b, split by NAMES_SPLITTER, searches
            // cuba.persistenceConfig_a and then cuba.persistenceConfig_b. An unset property yields
            // no files.
            if (addStores != null) {
                // each additional data store has its own persistence config property
                return StreamEx.of(DataStore.NAMES_SPLITTER.split(addStores).iterator())
                        .flatCollection(store -> searchHelper.findXmlConfigFiles(module, "cuba.persistenceConfig_" + store, false));
            } else {
                return StreamEx.empty();
            }
        } else {
            // Every other property is resolved to its XML files by searchHelper.
            return StreamEx.of(searchHelper.findXmlConfigFiles(module, configName, false));
        }
    }

    /**
     * Contexts outside moduleMain's scope are dropped. Each remaining context adds every file in
     * its property-file chain, mapped to its containing PsiFile.
     */
    private StreamEx<PsiFile> getAppPropertyFiles(Module moduleMain) {
        return StreamEx.of(appContextService.getAllContexts())
                .filter(ctx -> appContextService.isContextInScope(moduleMain, ctx))
                .map(appContextService::loadAppPropertyFiles)
                .flatCollection(AppPropertyFileChain::getFiles)
                .map(PropertiesFile::getContainingFile);
    }

    private StreamEx<PsiFile> getAppComponentXml() {
        // Only the GLOBAL module shows app-component.xml.
        if (cubaModule != CubaModule.GLOBAL)
            return StreamEx.empty();

        String appComponentLocation = studioProject.getRootPath() + "/app-component.xml";
        // ofNullable turns a missing file into an empty stream, so no node is made for null.
        return StreamEx.ofNullable(searchHelper.findFile(appComponentLocation, XmlFile.class, false));
    }
}
