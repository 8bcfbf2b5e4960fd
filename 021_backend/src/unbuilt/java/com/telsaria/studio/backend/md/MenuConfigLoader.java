/*
 * Builds MenuConfig models from the XML files listed under the "cuba.menuConfig" property. Project
 * configs come from the WEB and DESKTOP main modules, and base-project configs come from the base
 * project's WEB property scope. Each file goes through createConfig, which reads it as a
 * SubMenuConfigItem DOM and wraps its root element in a PsiMenuItem tree. Files that give no DOM
 * element are dropped. The public loaders run their searches inside read actions, and the three
 * collaborators are looked up once per project in the constructor.
 */
package com.telsaria.studio.backend.md;

import com.telsaria.studio.backend.dom.menu.MenuConfigItemBase;
import com.telsaria.studio.backend.dom.menu.SubMenuConfigItem;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MenuConfigLoader {
    private CubaModuleManager cubaModuleManager;
    private SearchHelper searchHelper;
    private DomManager domManager;

    public MenuConfigLoader(Project project) {
        cubaModuleManager = CubaModuleManager.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
        domManager = DomManager.getDomManager(project);
    }

    public static MenuConfigLoader getInstance(Project project) {
        // Fetched as a project component, so the managers stored by the constructor belong to that
        // project.
        return project.getComponent(MenuConfigLoader.class);
    }

    public List<MenuConfig> getProjectConfigs() {
        List<MenuConfig> configs = new ArrayList<>();
        // The searches and DOM lookups in load need read access. WEB configs are added before
        // DESKTOP ones, and the result keeps that order.
        ReadAction.run(() -> {
            configs.addAll(load(CubaModule.WEB));
            configs.addAll(load(CubaModule.DESKTOP));
        });
        return configs;
    }

    public List<MenuConfig> getBaseProjectConfigs(BaseProject baseProject) {
        List<MenuConfig> configs = new ArrayList<>();
        ReadAction.run(() -> {
            // Looks only in the base project's WEB scope. Files that createConfig turns into null
            // are filtered out before they reach the list.
            List<XmlFile> psiFiles = searchHelper.findXmlConfigFiles(baseProject, BaseProject.PropertyScope.WEB,
                    "cuba.menuConfig");
            psiFiles.stream()
                    .map(this::createConfig)
                    .filter(Objects::nonNull)
                    .forEach(configs::add);
        });
        return configs;
    }

    private List<MenuConfig> load(CubaModule module) {
        Module genModule = cubaModuleManager.getModuleMain(module);
        // If the CubaModule has no main module, an empty immutable list is returned rather than
        // null, so callers can always iterate.
        if (genModule != null) {
            List<XmlFile> psiFiles = searchHelper.findXmlConfigFiles(genModule, "cuba.menuConfig", false);
            List<MenuConfig> configs = new ArrayList<>();
            for (XmlFile psiFile : psiFiles) {
                MenuConfig menuConfig = createConfig(psiFile);
                if (menuConfig != null) {
                    configs.add(menuConfig);
                }
            }
            return configs;
        }
        return Collections.emptyList();
    }

    public MenuConfig createConfig(XmlFile menuPsiFile) {
        // The DOM lookup and tree building are run through MetadataUtil.raPsiCached keyed on the
        // menu file. Returns null when the file has no SubMenuConfigItem root, so both loaders
        // check for null before adding.
        return MetadataUtil.raPsiCached(menuPsiFile, () -> {
            DomFileElement<SubMenuConfigItem> fileElement = domManager.getFileElement(menuPsiFile, SubMenuConfigItem.class);
            if (fileElement != null) {
                MenuConfig config = new MenuConfig(menuPsiFile);
                // The root element is cast to MenuConfigItemBase so PsiMenuItem.create can build
                // the whole menu tree from it.
                config.setRoot(PsiMenuItem.create((MenuConfigItemBase) fileElement.getRootElement()));
                return config;
            }
            return null;
        });
    }
}
