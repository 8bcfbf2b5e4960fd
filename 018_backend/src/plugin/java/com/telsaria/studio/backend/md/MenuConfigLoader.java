/*
 * Builds menu configurations from the XML files listed under the "cuba.menuConfig" property, for
 * either the current project or a given base project. getProjectConfigs and getBaseProjectConfigs
 * each find the candidate files inside a read action. Each file goes through createConfig, which
 * binds it to the SubMenuConfigItem DOM model and wraps its root element in a MenuConfig. Files
 * that do not map to that model give null and are dropped.
 */
package com.telsaria.studio.backend.md;

import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.MenuItem;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MenuConfigLoader implements ProjectComponent {

    private Project project;
    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;
    private DomManager domManager;

    public MenuConfigLoader(Project project,
                            StudioProject studioProject,
                            CubaModuleManager cubaModuleManager,
                            SearchHelper searchHelper,
                            DomManager domManager) {
        this.project = project;
        this.studioProject = studioProject;
        this.cubaModuleManager = cubaModuleManager;
        this.searchHelper = searchHelper;
        this.domManager = domManager;
    }

    public static MenuConfigLoader getInstance(Project project) {
        return project.getComponent(MenuConfigLoader.class);
    }

    /**
     * WEB configs always come before DESKTOP configs in the result. A module that has no main
     * module adds nothing.
     */
    public List<MenuConfig> getProjectConfigs() {
        final List<MenuConfig> configs = new ArrayList<>();

        // PSI and DOM access happens inside a read action. The lambda cannot return a value, so it
        // fills the effectively final list declared above it.
        ApplicationManager.getApplication().runReadAction(() -> {
            configs.addAll(load(CubaModule.WEB));
            configs.addAll(load(CubaModule.DESKTOP));

        });

        return configs;
    }

    public List<MenuConfig> getBaseProjectConfigs(BaseProject baseProject) {
        List<MenuConfig> result = new ArrayList<>();

        // Only the WEB property scope of the base project is searched, so desktop menus of a base
        // project are not returned here.
        ApplicationManager.getApplication().runReadAction(() -> searchHelper.findXmlConfigFiles(baseProject, BaseProject.PropertyScope.WEB, "cuba.menuConfig")
                .stream()
                .map(this::createConfig)
                .filter(Objects::nonNull)
                .forEach(result::add));

        return result;
    }

    /**
     * An absent main module yields an empty list rather than null, so callers can add the result
     * directly.
     */
    private List<MenuConfig> load(CubaModule cubaModule) {
        Module module = cubaModuleManager.getModuleMain(cubaModule);
        if (module == null)
            return Collections.emptyList();

        List<XmlFile> files = searchHelper.findXmlConfigFiles(module, "cuba.menuConfig", false);

        List<MenuConfig> configs = new ArrayList<>();

        for (XmlFile file : files) {
            MenuConfig menuConfig = createConfig(file);
            if (menuConfig != null)
                configs.add(menuConfig);
        }

        return configs;
    }

    /**
     * Returns null when the DOM manager cannot give a SubMenuConfigItem file element for this
     * file. Both loaders filter those nulls out.
     */
    public MenuConfig createConfig(XmlFile file) {
        DomFileElement<SubMenuConfigItem> fileElement =
                domManager.getFileElement(file, SubMenuConfigItem.class);
        if (fileElement != null) {
            MenuConfig menuConfig = new MenuConfig(file);
            menuConfig.setRoot(MenuItem.create(fileElement.getRootElement()));
            return menuConfig;
        }

        return null;
    }
}
