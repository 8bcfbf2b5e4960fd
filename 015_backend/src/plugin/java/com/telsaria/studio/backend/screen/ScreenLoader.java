/*
 * Walks every screen known to the project and its base projects and hands each one to a Processor
 * callback. A screen reaches the callback either as an entry declared in a screen config XML file
 * or as a UI controller class. Config files are found by reading the cuba.windowConfig property
 * and resolving each listed path first in the web module and then in the GUI module. Each config
 * is walked through its includes before its own screens, and controller classes from the relevant
 * search scope follow the configs. A false from the processor ends the walk at once and is passed
 * back up the call chain.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Screen;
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
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Project-level service; the services it works with are looked up once in the constructor and
 * reused by every call.
 */
public class ScreenLoader {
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
        uiControllerSearch = UiControllerSearch.getInstance(project);
    }

    public static ScreenLoader getInstance(Project project) {
        return ServiceManager.getService(project, ScreenLoader.class);
    }

    /**
     * Returns one ScreenConfig for each cuba.windowConfig value of the web module that resolves to
     * an XML file; the list stays empty when the project has no web client.
     */
    public List<ScreenConfig> getProjectScreenConfigs() {
        List<ScreenConfig> screenConfigs = new ArrayList<>();

        if (studioProject.isWebClient()) {
            Collection<String> properties = appPropertiesFacade.getProperties(CubaModule.WEB, "cuba.windowConfig");
            for (String property : properties) {
                XmlFile screenConfigFile = null;

                // The web module is searched first; the GUI module is only tried when the web
                // module is absent or has no matching file.
                Module moduleWeb = cubaModuleManager.getModuleMain(CubaModule.WEB);
                if (moduleWeb != null) {
                    screenConfigFile = searchHelper.findFile(property, XmlFile.class, moduleWeb.getModuleScope());
                }
                if (screenConfigFile == null) {
                    Module moduleGui = cubaModuleManager.getModuleMain(CubaModule.GUI);
                    if (moduleGui != null) {
                        screenConfigFile = searchHelper.findFile(property, XmlFile.class, moduleGui.getModuleScope());
                    }
                }
                // A path that matches no file in either module is dropped without any notice.
                if (screenConfigFile == null) {
                    continue;
                }

                screenConfigs.add(ScreenConfig.getInstance(screenConfigFile));
            }
        }
        if (studioProject.isDesktopClient()) {
        }

        return screenConfigs;
    }

    /**
     * Same lookup as for the project, but the property comes from the base project's web scope as
     * one string that NamingUtil splits into separate file paths, and each module is searched
     * through its own search scope.
     */
    public List<ScreenConfig> getBaseProjectScreenConfig(BaseProject baseProject) {
        List<ScreenConfig> screenConfigs = new ArrayList<>();

        if (studioProject.isWebClient()) {
            String baseScreenConfigsProp = baseProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.windowConfig");

            // A null or blank property yields an empty list.
            if (StringUtils.isNotBlank(baseScreenConfigsProp)) {
                List<String> baseScreenConfigs = Arrays.asList(NamingUtil.splitListOfFiles(baseScreenConfigsProp));
                for (String baseScreenConfig : baseScreenConfigs) {
                    XmlFile xmlFile = null;

                    BaseModule.Web webModule = baseProject.getModule(BaseModule.Web.class);
                    if (webModule != null) {
                        xmlFile = searchHelper.findFile(baseScreenConfig, XmlFile.class, webModule.getSearchScope());
                    }
                    if (xmlFile == null) {
                        BaseModule.Gui guiModule = baseProject.getModule(BaseModule.Gui.class);
                        if (guiModule != null) {
                            xmlFile = searchHelper.findFile(baseScreenConfig, XmlFile.class, guiModule.getSearchScope());
                        }
                    }
                    if (xmlFile != null) {
                        screenConfigs.add(ScreenConfig.getInstance(xmlFile));
                    }
                }
            }
        }

        return screenConfigs;
    }

    /**
     * Feeds the base project's config screens to the processor first. For a web client it then
     * passes every UI controller class in the base project's search scope, and the controller
     * walk's own result becomes the return value. Returns false as soon as the processor stops the
     * walk.
     */
    public boolean loadBaseProjectScreens(BaseProject baseProject, Processor processor) {
        List<ScreenConfig> screenConfigs = getBaseProjectScreenConfig(baseProject);

        for (ScreenConfig screenConfig : screenConfigs) {
            final ScreenConfigRootElement root = screenConfig.getRoot();
            // Configs whose root element cannot be read are skipped rather than stopping the walk.
            if (root != null && !loadScreens(root, processor)) {
                return false;
            }
        }

        if (studioProject.isWebClient()) {
            final GlobalSearchScope searchScope = baseProject.getSearchScope();
            return uiControllerSearch.processUiControllers(searchScope, uiController -> processor.processAll(null, uiController));
        } else if (studioProject.isDesktopClient()) {
        }

        return true;
    }

    /**
     * Same order for the project itself, except that the controller search always runs, over the
     * combined main scope of the WEB and GUI modules, without checking the client type.
     */
    public boolean doProcessProjectScreens(Processor processor) {
        List<ScreenConfig> screenConfigs = getProjectScreenConfigs();

        for (ScreenConfig screenConfig : screenConfigs) {
            final ScreenConfigRootElement root = screenConfig.getRoot();
            if (root != null && !loadScreens(root, processor)) {
                return false;
            }
        }

        GlobalSearchScope mainModulesScope = cubaModuleManager.getMainModulesScope(CubaModule.WEB, CubaModule.GUI);
        return uiControllerSearch.processUiControllers(mainModulesScope, uiController -> processor.processAll(null, uiController));
    }

    /**
     * Walks a config depth-first, so included configs are fully processed before the including
     * config's own screens. Example: if A includes B and B includes C, the processor sees C's
     * screens, then B's, then A's. Items are passed with a null controller.
     */
    private boolean loadScreens(ScreenConfigRootElement root, Processor processor) {
        final List<IncludeItem> includeItems = root.getIncludeItems();

        for (IncludeItem includeItem : includeItems) {
            // An include whose reference does not resolve to a config gives null and is skipped.
            final ScreenConfigRootElement nestedRoot = includeItem.getScreenConfig().getValue();
            if (nestedRoot != null && !loadScreens(nestedRoot, processor)) {
                return false;
            }
        }

        final List<ScreenConfigItem> screens = root.getScreens();
        for (ScreenConfigItem screen : screens) {
            if (!processor.processAll(screen, null)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a Screen for each UI controller in the scope. List.add always returns true, so the
     * callback never stops the search early, and the caller receives a read-only view of the list.
     */
    public Collection<Screen> loadScreens(GlobalSearchScope searchScope) {
        List<Screen> screens = new ArrayList<>();
        uiControllerSearch.processUiControllers(searchScope, uiController -> screens.add(Screen.fromController(uiController)));
        return Collections.unmodifiableList(screens);
    }

    /**
     * Processes the project's own screens, then each base project in the order returned by
     * allBaseProjects, making no further calls once the processor returns false.
     */
    public void processAllScreens(Processor processor) {
        if (!doProcessProjectScreens(processor)) {
            return;
        }
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            if (!loadBaseProjectScreens(baseProject, processor)) {
                return;
            }
        }
    }

    /**
     * Receives either a screen registered in a screen config (with a null controller) or a UI
     * controller class (with a null item). Returning false stops the walk.
     */
    public interface Processor {
        boolean processAll(@Nullable ScreenConfigItem item, @Nullable PsiClass controller);
    }
}
