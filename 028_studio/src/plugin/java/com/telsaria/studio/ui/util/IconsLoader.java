/*
 * Collects IconInfo entries for an icon picker from four sources: every FontAwesome constant,
 * image files under the current theme's folders, enum constants of icon-set classes named by
 * "cuba.iconsConfig" properties, and a fixed CubaIcon enum. The enum sources are read through PSI
 * rather than by loading classes. The first literal argument of each constant is taken as an icon
 * id, and an id of the form "font-icon:NAME" is matched to a FontAwesome constant. Finding
 * icon-set sources walks several module scopes in turn. Image files are gathered by a nested file
 * visitor that appends to a list owned by the caller.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.impl.source.PsiEnumConstantImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class IconsLoader {

    private final JavaPsiFacade javaPsiFacade;
    private final CubaModuleManager moduleManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final StudioProject studioProject;

    public IconsLoader(JavaPsiFacade javaPsiFacade, CubaModuleManager moduleManager, AppPropertiesFacade appPropertiesFacade,
                       SearchHelper searchHelper, StudioProject studioProject) {
        this.javaPsiFacade = javaPsiFacade;
        this.moduleManager = moduleManager;
        this.appPropertiesFacade = appPropertiesFacade;
        this.searchHelper = searchHelper;
        this.studioProject = studioProject;
    }

    public static IconsLoader getInstance(Project project) {
        return ServiceManager.getService(project, IconsLoader.class);
    }

    /**
     * Ids use the same "font-icon:" form that findIconBySource parses, so a constant named STAR
     * gets the id "font-icon:STAR".
     */
    public List<IconInfo> loadFontAwesomeIcons() {
        List<IconInfo> icons = new ArrayList<>();
        for (FontAwesome icon : FontAwesome.values()) {
            icons.add(new IconInfo(icon, "font-icon:" + icon.name()));
        }

        return icons;
    }

    public List<IconInfo> loadAppIcons(Project project) {
        // The theme comes from the web module's app properties; a blank or missing value falls
        // back to the project's default theme.
        String theme = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");

        if (StringUtils.isBlank(theme)) {
            theme = ThemeManager.getDefaultTheme(StudioProject.getInstance(project));
        }

        // Both "themes/<theme>" and "VAADIN/themes/<theme>" are searched in the whole project
        // scope, and either may be absent.
        PsiDirectory themesDir = searchHelper.findDirectory("themes/" + theme, GlobalSearchScope.allScope(project));
        PsiDirectory vaadinThemesDir = searchHelper.findDirectory("VAADIN/themes/" + theme, GlobalSearchScope.allScope(project));

        List<IconInfo> icons = new ArrayList<>();

        // Both visitors append to the same list, so images from "themes" come first, and the same
        // relative path can appear twice when it exists under both roots.
        if (themesDir != null) {
            VirtualFile themeDirectory = themesDir.getVirtualFile();
            VfsUtilCore.processFilesRecursively(themeDirectory,
                    new AppIconsFileVisitor(themeDirectory, icons));
        }

        if (vaadinThemesDir != null) {
            VirtualFile themeDirectory = vaadinThemesDir.getVirtualFile();
            VfsUtilCore.processFilesRecursively(themeDirectory,
                    new AppIconsFileVisitor(themeDirectory, icons));
        }

        return icons;
    }

    /**
     * Only GUI, WEB and DESKTOP modules yield icons; any other module gets an empty list.
     */
    public List<IconInfo> loadIconSet(Module module) {
        // A LinkedHashSet keeps the order in which sources are found and drops a file that two
        // config entries resolve to, so its icons are not listed twice.
        Set<PsiJavaFile> iconJavaSources = new LinkedHashSet<>();
        if (CubaModule.GUI.isSame(module)) {
            BaseProject baseCubaProject = studioProject.getCubaProject();
            if (baseCubaProject != null) {
                // For the GUI module a single config name is read from the base project's web
                // properties, and it is searched only in that project's GUI module scope.
                String cubaGuiIconsConfigName = baseCubaProject.getProperty(BaseProject.PropertyScope.WEB,
                        "cuba.iconsConfig");
                if (StringUtils.isNotBlank(cubaGuiIconsConfigName)) {
                    BaseModule.Gui guiModuleInCuba =
                            baseCubaProject.getModule(BaseModule.Gui.class);
                    if (guiModuleInCuba != null) {
                        PsiJavaFile foundCubaIconJavaClassPsi = searchHelper.findFile(cubaGuiIconsConfigName, PsiJavaFile.class,
                                guiModuleInCuba.getSearchScope());
                        if (foundCubaIconJavaClassPsi != null) {
                            iconJavaSources.add(foundCubaIconJavaClassPsi);
                        }
                    }
                }
            }
        } else if (CubaModule.WEB.isSame(module) || CubaModule.DESKTOP.isSame(module)) {
            // A WEB or DESKTOP module may list several icon configs; each is resolved separately,
            // and names that resolve to nothing are skipped.
            Collection<String> iconsConfigs = CubaModule.WEB.isSame(module) ?
                    appPropertiesFacade.getProperties(CubaModule.WEB, "cuba.iconsConfig")
                    : appPropertiesFacade.getProperties(CubaModule.DESKTOP, "cuba.iconsConfig");
            for (String iconsConfigName : iconsConfigs) {
                PsiJavaFile psiSet = loadIconPath(iconsConfigName, module, studioProject,
                        CubaModule.WEB.isSame(module) ? BaseModule.Web.class : BaseModule.Desktop.class);
                if (psiSet != null) {
                    iconJavaSources.add(psiSet);
                }
            }
        }

        List<IconInfo> icons = new ArrayList<>();
        for (PsiJavaFile javaSource : iconJavaSources) {
            icons.addAll(loadIconsFromEnum(javaSource));
        }
        return icons;
    }

    public List<IconInfo> loadCubaIcons(Project project) {
        //load all icons from enum CubaIcon
        PsiJavaFile cubaIconsJava = searchHelper.findFile("com/telsaria/cuba/gui/icons/CubaIcon.java", PsiJavaFile.class, GlobalSearchScope.allScope(project));
        // Without the CubaIcon source in scope the result is an empty list rather than null.
        if (cubaIconsJava == null) {
            return Collections.emptyList();
        }
        return loadIconsFromEnum(cubaIconsJava);
    }

    /**
     * Only enum classes in the file are read. Constants without a literal first argument are
     * skipped, while a constant whose id names no FontAwesome icon still produces an entry with a
     * null icon under the constant's name.
     */
    @NotNull
    private List<IconInfo> loadIconsFromEnum(PsiJavaFile cubaIcons) {
        List<IconInfo> icons = new ArrayList<>();
        for (PsiClass cubaIcon : cubaIcons.getClasses()) {
            if (cubaIcon.isEnum()) {
                for (PsiField fieldEnumConstant : MetadataUtil.getEnumConstants(cubaIcon)) {
                    String iconId = extractEnumArgument(fieldEnumConstant);
                    if (iconId == null) {
                        continue;
                    }
                    FontIcon enumIcon = findIconBySource(iconId);
                    icons.add(new IconInfo(enumIcon, fieldEnumConstant.getName()));
                }
            }
        }

        return icons;
    }

    /**
     * Returns the first constructor argument of an enum constant as text, e.g.
     * SAVE("font-icon:FLOPPY_O") gives "font-icon:FLOPPY_O"; a constant without arguments, or with
     * a non-literal first argument, gives null.
     */
    @Nullable
    private String extractEnumArgument(PsiField fieldEnumConstant) {
        if (!(fieldEnumConstant instanceof PsiEnumConstantImpl)) {
            return null;
        }

        PsiExpressionList argumentList = ((PsiEnumConstantImpl) fieldEnumConstant).getArgumentList();
        if (argumentList == null) {
            return null;
        }

        PsiExpression[] expressions = argumentList.getExpressions();
        if (expressions.length == 0) {
            return null;
        }

        PsiExpression psiExpression = expressions[0];

        if (!(psiExpression instanceof PsiLiteralExpression)) {
            return null;
        }

        Object value = ((PsiLiteralExpression) psiExpression).getValue();
        // String.valueOf turns non-string literals into text too, so a numeric literal 5 yields
        // "5", which then fails the prefix check in findIconBySource.
        return String.valueOf(value);
    }

    /**
     * "font-icon:CHECK" yields FontAwesome.CHECK; an id without the prefix, a null id or a name
     * FontAwesome lacks all yield null.
     */
    @Nullable
    private FontIcon findIconBySource(String iconId) {
        if (!StringUtils.startsWith(iconId, "font-icon:")) {
            return null;
        }

        String iconName = StringUtils.substring(iconId, "font-icon:".length());

        FontIcon icon = null;
        try {
            // valueOf is case-sensitive and throws for unknown names; the catch turns that into a
            // null icon instead of failing the whole load.
            icon = FontAwesome.valueOf(iconName);
        } catch (IllegalArgumentException e) {
            // skip
        }

        return icon;
    }

    /**
     * Resolution order, first hit wins: a class with this fully qualified name in the module and
     * its libraries; a file of that name in the module itself; the main GUI module; then, for each
     * base project, its module of moduleClass followed by its GUI module. Null means no scope had
     * it.
     */
    @Nullable
    private PsiJavaFile loadIconPath(String iconsConfigName, Module module, StudioProject studioProject, Class<? extends BaseModule> moduleClass) {
        PsiClass cubaInModuleWebIcons = javaPsiFacade.findClass(iconsConfigName, module.getModuleWithLibrariesScope());
        if (cubaInModuleWebIcons != null) {
            return (PsiJavaFile) cubaInModuleWebIcons.getContainingFile();
        }
        //search in this module
        PsiJavaFile iconsPsi = searchHelper.findFile(iconsConfigName, PsiJavaFile.class, module.getModuleScope());
        if (iconsPsi != null) {
            return iconsPsi;
        }
        //search in GUI module
        Module guiModule = moduleManager.getModuleMain(CubaModule.GUI);
        if (guiModule != null) {
            iconsPsi = searchHelper.findFile(iconsConfigName, PsiJavaFile.class, guiModule.getModuleScope());
            if (iconsPsi != null) {
                return iconsPsi;
            }
        }
        //search in other modules
        List<BaseProject> projects = studioProject.allBaseProjects();
        for (BaseProject baseProject : projects) {
            BaseModule modificableModule = baseProject.getModule(moduleClass);
            if (modificableModule != null) {
                iconsPsi = searchHelper.findFile(iconsConfigName, PsiJavaFile.class, modificableModule.getSearchScope());
                if (iconsPsi != null) {
                    return iconsPsi;
                }
            }
            BaseModule.Gui guiModuleInProject = baseProject.getModule(BaseModule.Gui.class);
            if (guiModuleInProject != null) {
                iconsPsi = searchHelper.findFile(iconsConfigName, PsiJavaFile.class, guiModuleInProject.getSearchScope());
                if (iconsPsi != null) {
                    return iconsPsi;
                }
            }
        }
        return null;
    }

    /**
     * Collects image files under rootFile as IconInfo entries keyed by their path relative to that
     * root, e.g. "icons/save.png".
     */
    class AppIconsFileVisitor implements Processor<VirtualFile> {

        private VirtualFile rootFile;
        private List<IconInfo> result;

        AppIconsFileVisitor(VirtualFile rootFile, List<IconInfo> result) {
            this.rootFile = rootFile;
            this.result = result;
        }

        @Override
        public boolean process(VirtualFile virtualFile) {
            // Returning true for directories and non-images lets the recursive walk go on; the
            // visitor never stops it early.
            if (virtualFile.isDirectory()) return true;

            // The extension match is case-sensitive, so "ICON.PNG" is skipped, and so are files
            // with no extension.
            if (!Arrays.asList("png", "jpeg", "jpg", "gif", "svg").contains(virtualFile.getExtension())) return true;

            String relativePath = VfsUtilCore.getRelativePath(virtualFile, rootFile, '/');

            result.add(new IconInfo(virtualFile, relativePath));

            return true;
        }
    }
}
