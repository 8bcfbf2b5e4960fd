/*
 * Feeds screens to a Processor from two sources: XML window configs named by the cuba.windowConfig
 * property, with their includes, and UI controller classes found by UiControllerSearch. XML
 * screens are passed as processAll(item, null) and controllers as processAll(null, controller).
 * Any false result stops the walk and is returned up, so processAllScreens stops at the first
 * rejected screen; the current project is walked before its base projects.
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
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScreenLoader {
    private final AppPropertiesFacade appPropertiesFacade;
    private final StudioProject studioProject;
    private final CubaModuleManager cubaModuleManager;
    private final SearchHelper searchHelper;
    private UiControllerSearch uiControllerSearch;

    public ScreenLoader(Project project) {
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        cubaModuleManager = CubaModuleManager.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
        uiControllerSearch = UiControllerSearch.getInstance(project);
    }

    public static ScreenLoader getInstance(Project project) {
        return ServiceManager.getService(project, ScreenLoader.class);
    }

    /**
     * Only web clients yield configs; each cuba.windowConfig entry is looked up first in the web
     * main module scope and then in the GUI main module, and an entry found in neither is skipped.
     * Other clients give an empty list.
     */
    public List<ScreenConfig> getProjectScreenConfigs() {
        List<ScreenConfig> result = new ArrayList<>();
        if (studioProject.isWebClient()) {
            AppPropertiesFacade appPropertiesFacade = this.appPropertiesFacade;
            // The property arrives already split into entries, unlike getBaseProjectScreenConfig,
            // which splits the raw value itself.
            String[] itemList = appPropertiesFacade.getProperties(CubaModule.WEB, "cuba.windowConfig");
            for (String item : itemList) {
                final CubaModuleManager moduleManager = cubaModuleManager;
                XmlFile screenConfigFile = null;
                Module webModuleMain = moduleManager.getModuleMain(CubaModule.WEB);
                if (webModuleMain != null) {
                    screenConfigFile = searchHelper.findFile(item, XmlFile.class, webModuleMain.getModuleScope());
                }
                if (screenConfigFile == null) {
                    Module guiModule = moduleManager.getModuleMain(CubaModule.GUI);
                    if (guiModule != null) {
                        screenConfigFile = searchHelper.findFile(item, XmlFile.class, guiModule.getModuleScope());
                    }
                }

                if (screenConfigFile == null) {
                    continue;
                }

                result.add(ScreenConfig.getInstance(screenConfigFile));

            }
        }
        if (studioProject.isDesktopClient()) {
            // todo desktop screen configs
        }
        return result;
    }

    /**
     * Same lookup as getProjectScreenConfigs, but for a base project: the web property is read as
     * one string and split into file names, and the base project's web and GUI module search
     * scopes are used. A blank or missing property gives an empty list.
     */
    public List<ScreenConfig> getBaseProjectScreenConfig(BaseProject project) {
        List<ScreenConfig> result = new ArrayList<>();
        if (studioProject.isWebClient()) {
            String value = project.getProperty(BaseProject.PropertyScope.WEB, "cuba.windowConfig");
            if (StringUtils.isNotBlank(value)) {
                String[] itemList = NamingUtil.splitListOfFiles(value);
                for (String item : itemList) {
                    XmlFile screenConfigFile = null;
                    BaseModule.Web webModule = project.getModule(BaseModule.Web.class);
                    if (webModule != null) {
                        screenConfigFile = searchHelper.findFile(item, XmlFile.class, webModule.getSearchScope());
                    }
                    if (screenConfigFile == null) {
                        BaseModule.Gui module = project.getModule(BaseModule.Gui.class);
                        if (module != null) {
                            screenConfigFile = searchHelper.findFile(item, XmlFile.class, module.getSearchScope());
                        }
                    }

                    if (screenConfigFile != null) {
                        ScreenConfig screenConfig = ScreenConfig.getInstance(screenConfigFile);
                        result.add(screenConfig);
                    }
                }
            }
        }
        return result;
    }

    /**
     * XML screens are processed first; controllers follow only for a web client and are searched
     * in the base project's scope. Returns false as soon as the processor does, otherwise true.
     */
    public boolean loadBaseProjectScreens(BaseProject project, Processor processor) {
        List<ScreenConfig> screenConfigs = getBaseProjectScreenConfig(project);
        for (ScreenConfig item : screenConfigs) {
            ScreenConfigRootElement root = item.getRoot();
            if (root != null) {
                if (!loadScreens(root, processor)) return false;
            }

        }
        if (studioProject.isWebClient()) {
            return uiControllerSearch.processUiControllers(
                    project.getSearchScope(),
                    pc -> processor.processAll(null, pc)
            );

        } else if (studioProject.isDesktopClient()) {
            // todo desktop screens
            return true;
        }
        return true;
    }

    /**
     * Unlike loadBaseProjectScreens, controllers here are searched whatever the client type, in
     * the combined main-module scope of the web and GUI modules.
     */
    public boolean doProcessProjectScreens(Processor processor) {
        for (ScreenConfig item : getProjectScreenConfigs()) {
            ScreenConfigRootElement root = item.getRoot();
            if (root != null) {
                if (!loadScreens(root, processor)) return false;
            }
        }

        return uiControllerSearch.processUiControllers(
                cubaModuleManager.getMainModulesScope(CubaModule.WEB, CubaModule.GUI),
                pc -> processor.processAll(null, pc)
        );
    }

    /**
     * Depth first: screens of included configs come before the root's own screens, so with root A
     * including B, B's screens are processed first. Includes whose config does not resolve are
     * skipped.
     */
    private boolean loadScreens(ScreenConfigRootElement root, Processor processor) {
        // process includes recursively
        for (IncludeItem include : root.getIncludeItems()) {
            ScreenConfigRootElement nestedRoot = include.getScreenConfig().getValue();
            if (nestedRoot != null) {
                if (!loadScreens(nestedRoot, processor)) return false;
            }
        }

        // screens from current root
        for (ScreenConfigItem item : root.getScreens()) {
            if (!processor.processAll(item, null)) return false;
        }
        return true;
    }


    /**
     * Collects every controller in the scope as a Screen; adding to the list returns true, so the
     * search never stops early. The returned list cannot be modified.
     */
    public Collection<Screen> loadScreens(GlobalSearchScope scope) {
        List<Screen> result = new ArrayList<>();

        uiControllerSearch.processUiControllers(
                scope,
                pc -> result.add(Screen.fromController(pc))
        );

        return Collections.unmodifiableList(result);
    }

    public void processAllScreens(Processor processor) {
        boolean processNext = doProcessProjectScreens(processor);
        if (!processNext) return;
        // Base projects are walked in the order allBaseProjects returns, stopping at the first one
        // whose walk returns false.
        List<BaseProject> projects = studioProject.allBaseProjects();
        for (BaseProject baseProject : projects) {
            if (!loadBaseProjectScreens(baseProject, processor)) return;
        }
    }


}
