/*
 * Collects menu configurations by finding the XML files listed under the "cuba.menuConfig"
 * property and turning each one whose DOM root maps to SubMenuConfigItem into a MenuConfig.
 * getProjectConfigs covers the main web and desktop modules, while getBaseProjectConfigs covers
 * the WEB property scope of a base project. Both run the search inside a read action and pass
 * every file through createConfig, which builds the config under MetadataUtil.raPsiCached. Files
 * that yield no config are dropped.
 */
package com.telsaria.studio.backend.md;

import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ReadAction;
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
import java.util.stream.Collectors;

public class MenuConfigLoader implements ProjectComponent {

    private Project project;
    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;
    private DomManager domManager;

    public MenuConfigLoader(Project project, StudioProject studioProject, CubaModuleManager cubaModuleManager,
                            SearchHelper searchHelper, DomManager domManager) {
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
     * Web configs come before desktop configs in the returned list, because the two modules are
     * loaded in that order.
     */
    public List<MenuConfig> getProjectConfigs() {
        List<MenuConfig> result = new ArrayList<>();
        ReadAction.run(() -> {
            result.addAll(load(CubaModule.WEB));
            result.addAll(load(CubaModule.DESKTOP));
        });
        return result;
    }

    /**
     * Only the WEB property scope of the base project is searched, and null results from
     * createConfig are filtered out so the list holds only parsed configs.
     */
    public List<MenuConfig> getBaseProjectConfigs(BaseProject baseProject) {
        List<MenuConfig> result = new ArrayList<>();
        ReadAction.run(() -> {
            result.addAll(searchHelper.findXmlConfigFiles(baseProject, BaseProject.PropertyScope.WEB, "cuba.menuConfig")
                    .stream()
                    .map(this::createConfig)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        });
        return result;
    }

    /**
     * Returns an empty list when the module manager has no main module of this kind, so for
     * example a project without a desktop module adds nothing.
     */
    private List<MenuConfig> load(CubaModule cubaModule) {
        Module module = cubaModuleManager.getModuleMain(cubaModule);
        if (module == null) {
            return Collections.emptyList();
        }

        List<XmlFile> configFiles = searchHelper.findXmlConfigFiles(module, "cuba.menuConfig", false);
        List<MenuConfig> menuConfigs = new ArrayList<>();
        for (XmlFile file : configFiles) {
            MenuConfig config = createConfig(file);
            if (config != null) {
                menuConfigs.add(config);
            }
        }
        return menuConfigs;
    }

    /**
     * Returns null when the DOM manager has no SubMenuConfigItem file element for this file, so
     * callers must skip nulls as load and getBaseProjectConfigs do.
     */
    public MenuConfig createConfig(XmlFile configFile) {
        return MetadataUtil.raPsiCached(configFile, () -> {
            DomFileElement<SubMenuConfigItem> fileElement = domManager.getFileElement(configFile, SubMenuConfigItem.class);
            if (fileElement != null) {
                MenuConfig menuConfig = new MenuConfig(configFile);
                // The whole menu tree is built from the DOM root element through
                // PsiMenuItem.create and set as the config's root.
                menuConfig.setRoot(PsiMenuItem.create(fileElement.getRootElement()));
                return menuConfig;
            }
            return null;
        });
    }
}
