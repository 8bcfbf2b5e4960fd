/*
 * Walks every screen definition of the project and its base projects and passes each one to a
 * Processor callback. XML screen configs named by the cuba.windowConfig property are located in
 * the main web module first and then in the gui module. Each config's included files are processed
 * before its own screens, and after the XML the annotated UI controller classes in the relevant
 * scope are passed on. The handler receives either a screen item with a null class or a null item
 * with a class. Returning false from it stops the whole walk.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ScreenConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule.Gui;
import com.telsaria.studio.backend.model.base.BaseModule.Web;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.backend.screen.dommodel.IncludeItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigRootElement;
import com.telsaria.studio.backend.screen.indexing.UiControllerSearch;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScreenLoader {
    /**
     * Project services resolved once in the constructor, so an instance is bound to a single
     * project.
     */
    private final AppPropertiesFacade appPropertiesFacade;
    private final StudioProject studioProject;
    private final CubaModuleManager cubaModuleManager;
    private final SearchHelper searchHelper;
    private UiControllerSearch uiControllerSearch;

    public ScreenLoader(Project project) {
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.uiControllerSearch = UiControllerSearch.getInstance(project);
    }

    /**
     * Project-level service, so repeated calls for the same project share one instance.
     */
    public static ScreenLoader getInstance(Project project) {
        return ServiceManager.getService(project, ScreenLoader.class);
    }

    /**
     * The property may list several paths. Each path is searched in the main web module scope and
     * then the main gui module scope, and paths found in neither are dropped without error.
     */
    public List<ScreenConfig> getProjectScreenConfigs() {
        List<ScreenConfig> result = new ArrayList<>();

        if (studioProject.isWebClient()) {
            List<String> path = appPropertiesFacade.getProperties(CubaModule.WEB, "cuba.windowConfig");
            for (String p : path) {
                XmlFile screenConfig = null;

                Module moduleMain = cubaModuleManager.getModuleMain(CubaModule.WEB);
                if (moduleMain != null) {
                    screenConfig = searchHelper.findFile(p, XmlFile.class, moduleMain.getModuleScope());
                }
                if (screenConfig == null) {
                    Module guiModuleMain = cubaModuleManager.getModuleMain(CubaModule.GUI);
                    if (guiModuleMain != null) {
                        screenConfig = searchHelper.findFile(p, XmlFile.class, guiModuleMain.getModuleScope());
                    }
                }

                if (screenConfig != null) {
                    result.add(ScreenConfig.getInstance(screenConfig));
                }
            }
        }
        if (studioProject.isDesktopClient()) {
            // todo implement
        }
        return result;
    }

    /**
     * Same web-then-gui search as getProjectScreenConfigs, but the property arrives as one string
     * and is split by NamingUtil.splitListOfFiles. A blank property yields an empty list.
     */
    public List<ScreenConfig> getBaseProjectScreenConfig(BaseProject baseProject) {
        List<ScreenConfig> result = new ArrayList<>();

        if (studioProject.isWebClient()) {
            String property = baseProject.getProperty(PropertyScope.WEB, "cuba.windowConfig");
            if (StringUtils.isNotBlank(property)) {
                List<String> files = NamingUtil.splitListOfFiles(property);
                for (String p : files) {
                    XmlFile screenConfig = null;

                    Web webModule = baseProject.getModule(Web.class);
                    if (webModule != null) {
                        screenConfig = searchHelper.findFile(p, XmlFile.class, webModule.getSearchScope());
                    }
                    if (screenConfig == null) {
                        Gui guiModule = baseProject.getModule(Gui.class);
                        if (guiModule != null) {
                            screenConfig = searchHelper.findFile(p, XmlFile.class, guiModule.getSearchScope());
                        }
                    }
                    if (screenConfig != null) {
                        result.add(ScreenConfig.getInstance(screenConfig));
                    }
                }
            }
        }
        return result;
    }

    /**
     * XML screens come first, then controller classes within the base project's search scope, and
     * the controllers are passed only for web clients. Returns false as soon as the handler asks
     * to stop.
     */
    public boolean loadBaseProjectScreens(BaseProject baseProject, Processor handler) {
        List<ScreenConfig> configs = getBaseProjectScreenConfig(baseProject);
        for (ScreenConfig config : configs) {
            ScreenConfigRootElement root = config.getRoot();
            if (root == null) continue;

            boolean load = loadScreens(root, handler);
            if (!load) return false;
        }
        if (studioProject.isWebClient()) {
            return uiControllerSearch.processUiControllers(baseProject.getSearchScope(),
                    controller -> handler.processAll(null, (PsiClass) controller));
        }
        if (studioProject.isDesktopClient()) {
            // todo implement
        }

        return true;
    }

    /**
     * Controllers are searched in the combined main-module scope of WEB and GUI without checking
     * the client type, unlike loadBaseProjectScreens.
     */
    public boolean doProcessProjectScreens(Processor handler) {
        List<ScreenConfig> configs = getProjectScreenConfigs();
        for (ScreenConfig config : configs) {
            ScreenConfigRootElement root = config.getRoot();
            if (root == null) continue;

            boolean load = loadScreens(root, handler);
            if (!load) {
                return false;
            }
        }
        return uiControllerSearch.processUiControllers(
                cubaModuleManager.getMainModulesScope(CubaModule.WEB, CubaModule.GUI),
                controller -> handler.processAll(null, (PsiClass) controller));
    }

    /**
     * Depth-first: included configs are fully processed before the root's own screens, so screens
     * from an include reach the handler before those of the including file. Includes whose config
     * value is null are skipped, and a false from any nested call is passed straight up.
     */
    private boolean loadScreens(ScreenConfigRootElement root, Processor handler) {
        // load included files and process them
        List<IncludeItem> includeItems = root.getIncludeItems();
        for (IncludeItem includeItem : includeItems) {
            ScreenConfigRootElement value = (ScreenConfigRootElement) includeItem.getScreenConfig().getValue();
            if (value == null) continue;

            boolean load = loadScreens(value, handler);
            if (!load) return false;
        }

        List<ScreenConfigItem> screens = root.getScreens();
        for (ScreenConfigItem screen : screens) {
            boolean load = handler.processAll(screen, null);
            if (!load) return false;
        }

        return true;
    }

    /**
     * Processes the project's own screens first, then each base project in the order
     * allBaseProjects returns them. Nothing is returned, so callers cannot tell whether the
     * handler stopped the walk early.
     */
    public void processAllScreens(Processor handler) {
        // load project screens
        boolean loadScreens = doProcessProjectScreens(handler);
        if (!loadScreens) return;

        // load screens of base projects
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            boolean load = loadBaseProjectScreens(baseProject, handler);
            if (!load) return; // interrupt process
        }
    }
}
