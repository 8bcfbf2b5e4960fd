/*
 * Collects the screens of the current project and its base projects and hands them one at a time
 * to a caller-supplied Processor. Screen config XML files are found from the "cuba.windowConfig"
 * property. Each config root is walked with its includes first, then UI controller classes found
 * by UiControllerSearch are passed in a second step. processAllScreens runs the project pass
 * first, then each base project in turn, and any Processor call returning false ends the whole
 * walk. Each callback carries either a screen config item or a controller class, with the other
 * argument null.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ScreenConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.screen.dommodel.IncludeItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigRootElement;
import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ScreenLoader implements ProjectComponent {

    private final AppPropertiesFacade appPropertiesFacade;
    private final StudioProject studioProject;
    private final CubaModuleManager cubaModuleManager;
    private final SearchHelper searchHelper;

    private UiControllerSearch uiControllerSearch;

    public ScreenLoader(AppPropertiesFacade appPropertiesFacade, StudioProject studioProject, CubaModuleManager cubaModuleManager, SearchHelper searchHelper, UiControllerSearch uiControllerSearch) {
        this.appPropertiesFacade = appPropertiesFacade;
        this.studioProject = studioProject;
        this.cubaModuleManager = cubaModuleManager;
        this.searchHelper = searchHelper;
        this.uiControllerSearch = uiControllerSearch;
    }

    /**
     * Returns the instance registered for the project with the IDE's ServiceManager.
     */
    public static ScreenLoader getInstance(Project project) {
        return ServiceManager.getService(project, ScreenLoader.class);
    }

    /**
     * Builds one ScreenConfig per windowConfig entry that resolves to an XML file, so the list can
     * be shorter than the property list. It is empty when the project is not a web client, since
     * the desktop branch adds nothing.
     */
    public List<ScreenConfig> getProjectScreenConfigs() {
        List<ScreenConfig> result = new ArrayList<>();
        if (studioProject.isWebClient()) {
            //Web screens configs
            List<String> windowConfigs = appPropertiesFacade.getProperties(CubaModule.WEB,
                    "cuba.windowConfig");
            for (String windowConfig : windowConfigs) {
                XmlFile xmlFile = null;
                // The main WEB module is searched first; a missing module simply leaves xmlFile
                // null.
                Module webModule = cubaModuleManager.getModuleMain(CubaModule.WEB);
                if (webModule != null)
                    xmlFile = searchHelper.findFile(windowConfig, XmlFile.class, webModule.getModuleScope());
                // The GUI module is tried only when the WEB lookup found nothing or the WEB module
                // is absent.
                if (xmlFile == null) {
                    //Gui module can also contains screens
                    Module guiModule = cubaModuleManager.getModuleMain(CubaModule.GUI);
                    if (guiModule != null)
                        xmlFile = searchHelper.findFile(windowConfig, XmlFile.class, guiModule.getModuleScope());
                }
                // Unresolved entries are dropped without any error.
                if (xmlFile == null) continue;
                ScreenConfig screenConfig = ScreenConfig.getInstance(xmlFile);
                result.add(screenConfig);
            }
        }
        if (studioProject.isDesktopClient()) {
            //Desktop screens configs
            //todo desktop client screens configs support

        }

        return result;
    }

    /**
     * Mirrors getProjectScreenConfigs for a base project: the property arrives as one string and
     * is split with NamingUtil.splitListOfFiles, and the search scopes come from the base
     * project's own Web and Gui modules. A blank property yields an empty list.
     */
    public List<ScreenConfig> getBaseProjectScreenConfig(BaseProject baseProject) {
        List<ScreenConfig> result = new ArrayList<>();
        if (studioProject.isWebClient()) {
            String windowConfigsStr = baseProject.getProperty(BaseProject.PropertyScope.WEB,
                    "cuba.windowConfig");
            if (StringUtils.isNotBlank(windowConfigsStr)) {
                List<String> windowConfigs = NamingUtil.splitListOfFiles(windowConfigsStr);
                for (String windowConfig : windowConfigs) {
                    XmlFile xmlFile = null;
                    BaseModule.Web webModule = baseProject.getModule(BaseModule.Web.class);
                    if (webModule != null)
                        xmlFile = searchHelper.findFile(windowConfig, XmlFile.class, webModule.getSearchScope());
                    if (xmlFile == null) {
                        //Gui module can also contains screens
                        BaseModule.Gui guiModule = baseProject.getModule(BaseModule.Gui.class);
                        if (guiModule != null)
                            xmlFile = searchHelper.findFile(windowConfig, XmlFile.class, guiModule.getSearchScope());
                    }
                    if (xmlFile == null) continue;
                    ScreenConfig screenConfig = ScreenConfig.getInstance(xmlFile);
                    result.add(screenConfig);
                }
            }
        }

        return result;
    }

    /**
     * Finds all screen items and gui controllers from the given base project
     *
     * @return false if the processor stopped the processing, true otherwise
     */
    public boolean loadBaseProjectScreens(BaseProject baseProject, Processor processor) {
        // Every config's screen items are reported before any controller; a false from loadScreens
        // returns at once, so controllers are never searched in that case.
        List<ScreenConfig> screenConfigs = getBaseProjectScreenConfig(baseProject);
        for (ScreenConfig screenConfig : screenConfigs) {
            ScreenConfigRootElement root = screenConfig.getRoot();
            if (root != null) {
                if (!loadScreens(root, processor))
                    return false;
            }
        }

        // Controllers are searched over the base project's whole scope, but only for web clients;
        // a desktop-only project returns true after the config items alone.
        if (studioProject.isWebClient()) {
            return uiControllerSearch.processUiControllers(baseProject.getSearchScope(),
                    psiClass -> processor.processAll(null, psiClass));
        } else if (studioProject.isDesktopClient()) {
            //todo desktop screens support
        }
        return true;
    }

    /**
     * Project pass: config items first, then controllers in the main WEB and GUI module scopes.
     * Unlike the base-project pass, this controller search does not check isWebClient.
     */
    public boolean doProcessProjectScreens(Processor processor) {
        List<ScreenConfig> screenConfigs = getProjectScreenConfigs();
        for (ScreenConfig screenConfig : screenConfigs) {
            ScreenConfigRootElement root = screenConfig.getRoot();
            if (root != null) {
                if (!loadScreens(root, processor))
                    return false;
            }
        }

        return uiControllerSearch.processUiControllers(cubaModuleManager.getMainModulesScope(CubaModule.WEB, CubaModule.GUI),
                psiClass -> processor.processAll(null, psiClass));
    }

    /**
     * Depth-first: included configs are processed before this root's own screens. For example, if
     * root A includes B, B's screens reach the processor before A's. Includes whose target does
     * not resolve are skipped.
     */
    private boolean loadScreens(ScreenConfigRootElement rootElement, Processor processor) {
        for (IncludeItem include : rootElement.getIncludeItems()) {
            ScreenConfigRootElement value = include.getScreenConfig().getValue();
            if (value != null) {
                if (!loadScreens(value, processor)) {
                    return false;
                }
            }
        }

        for (ScreenConfigItem item : rootElement.getScreens()) {
            if (!processor.processAll(item, null))
                return false;
        }
        return true;
    }

    /**
     * Base projects are visited only if the project pass ran to completion, and the loop stops at
     * the first base project whose pass returns false.
     */
    public void processAllScreens(Processor processor) {
        if (!doProcessProjectScreens(processor))
            return;

        Collection<BaseProject> baseProjects = studioProject.allBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            if (!loadBaseProjectScreens(baseProject, processor)) return;
        }
    }


    /**
     * Callback for each screen item or controller class; returning false stops all further
     * processing.
     */
    public interface Processor {
        boolean processAll(@Nullable ScreenConfigItem screenConfigItem, @Nullable PsiClass uiController);
    }
}
