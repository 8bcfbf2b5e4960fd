/*
 * Project-level service that owns the icon path resolvers and finds the classes that configure
 * icons for a module. The Font Awesome, Cuba icon and relative-path resolvers are created once in
 * the constructor and shared by every caller. The icon-set resolver is created lazily per module
 * through a lazy key. findIconEnums reads the cuba.iconsConfig property for the module kind and
 * passes each configured class name to loadIconPath, which tries a series of search scopes until
 * one yields the file. Image icons are built with the Font Awesome font loaded once here.
 */
package com.telsaria.studio.ui.util.icon.util;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.icon.IconPathResolver;
import com.telsaria.studio.ui.util.icon.model.CubaImageIcon;
import com.telsaria.studio.ui.util.icon.model.FontAwesomeFont;
import com.telsaria.studio.ui.util.icon.resolver.CubaIconPathResolver;
import com.telsaria.studio.ui.util.icon.resolver.CubaIconsSetPathResolver;
import com.telsaria.studio.ui.util.icon.resolver.FontAwesomePathResolver;
import com.telsaria.studio.ui.util.icon.resolver.RelativePathResolver;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class IconsLoaderHelper {

    /**
     * Each module gets its own CubaIconsSetPathResolver, built on first request and reused
     * afterwards. The resolver is given this helper, the module and the module's project.
     */
    private final NotNullLazyKey<CubaIconsSetPathResolver, Module> iconPathResolvers =
            NotNullLazyKey.create("IconsLoaderHelper.iconPathResolvers",
                    module -> new CubaIconsSetPathResolver(this, module, module.getModuleScope().getProject())
            );

    private final JavaPsiFacade javaPsiFacade;
    private final CubaModuleManager moduleManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final StudioProject studioProject;

    private IconPathResolver fontAwesomePathResolver;
    private IconPathResolver cubaIconPathResolver;
    private IconPathResolver iconRelativePathResolver;
    private FontAwesomeFont iconFont;

    public IconsLoaderHelper(Project project,
                             StudioProject studioProject,
                             JavaPsiFacade javaPsiFacade,
                             CubaModuleManager moduleManager,
                             AppPropertiesFacade appPropertiesFacade,
                             SearchHelper searchHelper) {
        this.javaPsiFacade = javaPsiFacade;
        this.moduleManager = moduleManager;
        this.appPropertiesFacade = appPropertiesFacade;
        this.searchHelper = searchHelper;
        this.studioProject = studioProject;

        fontAwesomePathResolver = new FontAwesomePathResolver(project);
        cubaIconPathResolver = new CubaIconPathResolver(searchHelper, project);
        // Built after the Font Awesome resolver because it receives that resolver; moving this
        // line above it would pass null.
        iconRelativePathResolver = new RelativePathResolver(searchHelper, appPropertiesFacade, fontAwesomePathResolver, project);

        this.iconFont = new FontAwesomeFont(project);
    }

    /**
     * Returns the project-level service instance kept by the platform; CubaIconNavigablePsiElement
     * gets its helper this way.
     */
    public static IconsLoaderHelper getInstance(Project project) {
        return ServiceManager.getService(project, IconsLoaderHelper.class);
    }

    public IconPathResolver getFontAwesomePathResolver() {
        return fontAwesomePathResolver;
    }

    public IconPathResolver getCubaIconPathResolver() {
        return cubaIconPathResolver;
    }

    public IconPathResolver getIconRelativePathResolver() {
        return iconRelativePathResolver;
    }

    /**
     * Every image icon shares the single font object loaded in the constructor.
     */
    public CubaImageIcon createCubaImageIcon(IconInfo iconInfo) {
        return new CubaImageIcon(iconInfo, iconFont.getFont());
    }

    @NotNull
    public CubaIconsSetPathResolver getIconsSetPathResolver(Module module) {
        return iconPathResolvers.getValue(module);
    }

    /**
     * Returns the files in the order found, without duplicates. The set is empty for modules that
     * are not GUI, web or desktop, and when nothing is configured or found.
     */
    @NotNull
    public Set<PsiClassOwner> findIconEnums(Module module) {
        Set<PsiClassOwner> result = new LinkedHashSet<>();

        if (CubaModule.GUI.isSame(module)) {
            BaseProject cubaProject = studioProject.getCubaProject();
            if (cubaProject != null) {
                // For the GUI module the property comes from the project's web-scope settings and
                // is searched only within the base GUI module. A blank value leaves the result
                // empty.
                String guiIconsConfig = cubaProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.iconsConfig");

                if (StringUtils.isNotBlank(guiIconsConfig)) {
                    BaseModule baseGuiModule = cubaProject.getModule(BaseModule.Gui.class);
                    if (baseGuiModule != null) {
                        PsiClassOwner file = searchHelper.findFile(guiIconsConfig, PsiClassOwner.class,
                                baseGuiModule.getSearchScope());
                        if (file != null) {
                            result.add(file);
                        }
                    }
                }
            }

        } else if (CubaModule.WEB.isSame(module) || CubaModule.DESKTOP.isSame(module)) {
            String propertyName = "cuba.iconsConfig";
            // A property may yield several config class names and each is resolved separately. Web
            // modules search base web modules, while desktop modules search base desktop modules.
            Collection<String> properties = CubaModule.WEB.isSame(module)
                    ? appPropertiesFacade.getProperties(CubaModule.WEB, propertyName)
                    : appPropertiesFacade.getProperties(CubaModule.DESKTOP, propertyName);
            for (String iconsConfigPath : properties) {
                PsiClassOwner psiClassOwner = loadIconPath(iconsConfigPath, module, studioProject,
                        CubaModule.WEB.isSame(module) ? BaseModule.Web.class : BaseModule.Desktop.class);
                if (psiClassOwner != null) {
                    result.add(psiClassOwner);
                }
            }
        }

        return result;
    }

    /**
     * Tries, in order: a class lookup in the module with its libraries, a file search in the
     * module itself, a search in the main GUI module, then for each base project its module of the
     * given kind and its GUI module. The first hit wins, and null means no scope matched.
     */
    @Nullable
    private PsiClassOwner loadIconPath(String iconsConfigPath, Module module,
                                    StudioProject cubaProject, Class<? extends BaseModule> moduleClass) {
        // try find
        // com.sample.project.ui.config.IconsConfig in current module
        // 1. libraries and jars
        PsiClass psiClass = javaPsiFacade.findClass(iconsConfigPath, module.getModuleWithLibrariesScope());
        if (psiClass != null) {
            return ((PsiClassOwner) psiClass.getContainingFile());
        }
        // 2. current module
        PsiClassOwner file = searchHelper.findFile(iconsConfigPath, PsiClassOwner.class, module.getModuleScope());
        if (file != null) {
            return file;
        }

        // 3. find in main module
        Module moduleMain = moduleManager.getModuleMain(CubaModule.GUI);
        if (moduleMain != null) {
            PsiClassOwner fileMain = searchHelper.findFile(iconsConfigPath, PsiClassOwner.class,
                    moduleMain.getModuleScope());
            if (fileMain != null) {
                return fileMain;
            }
        }

        // try find com.sample.project.ui.IconsConfig by full path
        List<BaseProject> allBaseProjects = cubaProject.allBaseProjects();
        for (BaseProject baseProject : allBaseProjects) {
            BaseModule baseModule = baseProject.getModule(moduleClass);
            if (baseModule != null) {
                PsiClassOwner fileModule = searchHelper.findFile(iconsConfigPath, PsiClassOwner.class,
                        baseModule.getSearchScope());
                if (fileModule != null) {
                    return fileModule;
                }
            }

            // Within each base project the GUI module is tried right after the module of the
            // requested kind, before moving on to the next project.
            BaseModule baseGuiModule = baseProject.getModule(BaseModule.Gui.class);
            if (baseGuiModule != null) {
                PsiClassOwner fileGui = searchHelper.findFile(iconsConfigPath, PsiClassOwner.class,
                        baseGuiModule.getSearchScope());
                if (fileGui != null) {
                    return fileGui;
                }
            }
        }

        return null;
    }
}
