/*
 * Project service that owns the icon path resolvers and finds the icon configuration files named
 * by the cuba.iconsConfig property. The Font Awesome, CUBA and relative-path resolvers are built
 * once in the constructor and shared by all callers, and the relative one receives the Font
 * Awesome resolver. Icon-set resolvers are created lazily, one per Module, and cached through a
 * NotNullLazyKey. findIconEnums chooses where to read the property by the kind of module, and
 * loadIconPath resolves each configured name through a chain of search scopes that widens step by
 * step.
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

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class IconsLoaderHelper {

    /**
     * Caches one resolver per Module in that module's user data, creating it on the first getValue
     * call and handing it this helper, the module and the module's project.
     */
    private final NotNullLazyKey<CubaIconsSetPathResolver, Module> iconPathResolvers = NotNullLazyKey
            .create("IconsLoaderHelper.iconPathResolvers", module ->
                    new CubaIconsSetPathResolver(this, module, module.getProject()));

    private final JavaPsiFacade javaPsiFacade;
    private final CubaModuleManager moduleManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final StudioProject studioProject;
    private IconPathResolver fontAwesomePathResolver;
    private IconPathResolver cubaIconPathResolver;
    private IconPathResolver iconRelativePathResolver;

    public IconsLoaderHelper(Project project) {
        javaPsiFacade = JavaPsiFacade.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        // The order matters: the relative-path resolver is built last because it takes the search
        // helper, the properties facade and the Font Awesome resolver set above.
        this.fontAwesomePathResolver = new FontAwesomePathResolver(project);
        this.cubaIconPathResolver = new CubaIconPathResolver(searchHelper, project);
        this.iconRelativePathResolver = new RelativePathResolver(searchHelper, appPropertiesFacade,
                fontAwesomePathResolver, project);
    }

    /**
     * Returns the instance the platform's service container keeps for this project, so the
     * resolvers are shared instead of rebuilt.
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

    public CubaImageIcon createCubaImageIcon(IconInfo iconInfo) {
        return new CubaImageIcon(iconInfo, studioProject.getProject());
    }

    /**
     * The result is never null because the lazy key creates a resolver for any module it has not
     * seen yet; the module itself must not be null.
     */
    @NotNull
    public CubaIconsSetPathResolver getIconsSetPathResolver(Module module) {
        return iconPathResolvers.getValue(module);
    }

    /**
     * The result is a LinkedHashSet, so a file found for several property values is kept once, in
     * first-found order. The set is empty when the module is of none of the handled kinds or when
     * nothing is found.
     */
    @NotNull
    public Set<PsiClassOwner> findIconEnums(Module module) {
        Set<PsiClassOwner> iconsFiles = new LinkedHashSet<>();
        // A GUI module reads one cuba.iconsConfig value from the WEB scope of the project model
        // and searches only the search scope of that project's GUI module.
        if (CubaModule.GUI.isSame(module)) {
            BaseProject cubaProject = studioProject.getCubaProject();
            if (cubaProject != null) {
                String propertyValue = cubaProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.iconsConfig");
                if (StringUtils.isNotBlank(propertyValue)) {
                    BaseModule.Gui coreModule = cubaProject.getModule(BaseModule.Gui.class);
                    if (coreModule != null) {
                        PsiClassOwner iconsFile = searchHelper.findFile(propertyValue, PsiClassOwner.class, coreModule.getSearchScope());
                        if (iconsFile != null) {
                            iconsFiles.add(iconsFile);
                        }
                    }
                }
            }
        } else if (CubaModule.WEB.isSame(module) || CubaModule.DESKTOP.isSame(module)) {
            // WEB and DESKTOP modules may list several config names, and each is resolved
            // separately; the module type passed on decides which base module the fallback search
            // uses.
            for (String iconsConfig : (CubaModule.WEB.isSame(module) ?
                    appPropertiesFacade.getProperties(CubaModule.WEB, "cuba.iconsConfig") :
                    appPropertiesFacade.getProperties(CubaModule.DESKTOP, "cuba.iconsConfig"))) {
                PsiClassOwner classOwner = loadIconPath(iconsConfig, module, studioProject,
                        CubaModule.WEB.isSame(module) ? BaseModule.Web.class : BaseModule.Desktop.class);
                if (classOwner != null) {
                    iconsFiles.add(classOwner);
                }
            }
        }
        return iconsFiles;
    }

    /**
     * Searches for configFqn in steps and returns the first hit: as a class in the module plus its
     * libraries, as a file in the module, as a file in the main GUI module, and then in the
     * matching module and the GUI module of each project. Returns null if every step fails.
     */
    @Nullable
    private PsiClassOwner loadIconPath(String configFqn, Module currentModule, StudioProject studioProject,
                                       Class<? extends BaseModule> moduleType) {
        PsiClass configEnum = javaPsiFacade.findClass(configFqn,
                currentModule.getModuleWithLibrariesScope());
        if (configEnum != null) {
            // The file holding the class is returned rather than the class itself, so callers get
            // the same type as from the file-search branches.
            return ((PsiClassOwner) configEnum.getContainingFile());
        }
        // If no class is found, a file search with the same string runs in the module's own scope,
        // which leaves out libraries.
        PsiClassOwner iconsFile = searchHelper.findFile(configFqn, PsiClassOwner.class,
                currentModule.getModuleScope());
        if (iconsFile != null) {
            return iconsFile;
        }
        // When the project has no main GUI module, this step is skipped.
        Module gui = moduleManager.getModuleMain(CubaModule.GUI);
        if (gui != null) {
            iconsFile = searchHelper.findFile(configFqn, PsiClassOwner.class, gui.getModuleScope());
            if (iconsFile != null) {
                return iconsFile;
            }
        }

        // fall back to the matching module and then the GUI module of every project
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            BaseModule module = baseProject.getModule(moduleType);
            if (module != null) {
                iconsFile = searchHelper.findFile(configFqn, PsiClassOwner.class, module.getSearchScope());
                if (iconsFile != null) {
                    return iconsFile;
                }
            }
            BaseModule.Gui guiModule = baseProject.getModule(BaseModule.Gui.class);
            if (guiModule != null) {
                iconsFile = searchHelper.findFile(configFqn, PsiClassOwner.class, guiModule.getSearchScope());
                if (iconsFile != null) {
                    return iconsFile;
                }
            }
        }

        return null;
    }
}
