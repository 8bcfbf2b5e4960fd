/*
 * Gathers the icons of the application's web theme into a sorted set. The theme name comes from
 * the web module property "cuba.web.theme", or the default theme when that is blank. Entries come
 * first from that theme's properties file and the files it names under "@include", and then from a
 * recursive scan of every directory named after the theme. getThemeMappingProperties and
 * findReplace share the same key conversion, so lookups must use converted keys such as
 * "icons/ok".
 */
package com.telsaria.studio.ui.util.icon.loader;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.icon.IconsLoader;
import com.telsaria.studio.ui.util.icon.util.AppIconsFileVisitor;
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppIconsLoader implements IconsLoader {

    private final Project project;
    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final StudioProject studioProject;
    private final GlobalSearchScope allScope;

    public AppIconsLoader(Project project) {
        this.project = project;
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.allScope = GlobalSearchScope.allScope(project);
    }

    @Override
    public Set<IconInfo> loadIcons() {
        String theme = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");
        if (StringUtils.isBlank(theme))
            theme = ThemeManager.getDefaultTheme();

        // Ordering and de-duplication both rely on IconInfo.compareTo; a TreeSet ignores an add
        // that compares equal to an existing entry, so property-based entries are inserted before
        // directory scanning.
        Set<IconInfo> iconInfos = new TreeSet<>(IconInfo::compareTo);

        PropertiesFileImpl propertiesFile = getPropertiesFile(theme);
        if (propertiesFile != null) {
            Map<String, IProperty> themeIconsPropertiesMap = getThemeMappingProperties(propertiesFile);
            for (IProperty iProperty : themeIconsPropertiesMap.values()) {
                iconInfos.add(createIconInfo(iProperty));
            }
        }

        // The raw-list cast narrows the result of findDirectoriesByName to PsiDirectory without a
        // check; a non-directory element would fail in the loop below.
        List<PsiDirectory> directories = (List<PsiDirectory>) (List) searchHelper.findDirectoriesByName(theme, GlobalSearchScope.allScope(studioProject.getProject()));

        for (PsiDirectory directory : directories) {
            // Each directory is walked recursively, and the visitor receives that directory as its
            // root together with the shared result set.
            VfsUtilCore.processFilesRecursively(directory.getVirtualFile(), new AppIconsFileVisitor(directory.getVirtualFile(), iconInfos));
        }

        return iconInfos;
    }

    /**
     * Looks up com/telsaria/cuba/<theme>-theme.properties; returns null when it is not found.
     */
    public PropertiesFileImpl getPropertiesFile(String theme) {
        return (PropertiesFileImpl) searchHelper.findFile(
                        Paths.get("com", "telsaria", "cuba", theme + "-theme.properties"), PropertiesFileImpl.class, this.allScope);
    }

    @Nullable
    public String findReplace(String theme, String module) {
        PropertiesFileImpl propertiesFile = getPropertiesFile(theme);
        if (propertiesFile == null)
            return null;

        // Map keys are converted names, so the lookup matches "icons/ok", not the raw key
        // "cuba.web.icons.ok".
        IProperty replacement = getThemeMappingProperties(propertiesFile).get(module);
        if (replacement == null)
            return null;

        return replacement.getValue();
    }

    @NotNull
    public Map<String, IProperty> getThemeMappingProperties(PropertiesFileImpl propertiesFile) {
        // Keeps only entries with a non-blank key and value whose key starts with
        // "cuba.web.icons.", keyed by convertToIconPreview of that key.
        Map<String, IProperty> iconInfoProperties = StreamEx.of(propertiesFile.getProperties())
                .filter(iProperty -> StringUtils.isNotBlank(iProperty.getKey())
                        && StringUtils.isNotBlank(iProperty.getValue())
                        && iProperty.getKey().startsWith("cuba.web.icons."))
                .toMap(iProperty -> convertToIconPreview(Objects.requireNonNull(iProperty.getKey())), iProperty -> iProperty);

        IProperty includeProperty = propertiesFile.findPropertyByKey("@include");
        // "@include" holds comma-separated file paths. Paths that findFile cannot resolve are
        // dropped, and putIfAbsent makes this file's own entries win over included ones, with
        // earlier includes winning over later ones.
        if (includeProperty != null && StringUtils.isNotBlank(includeProperty.getValue())) {

            StreamEx.of(includeProperty.getValue().split(","))
                    .map(path -> ((PropertiesFileImpl) searchHelper.findFile(path, PropertiesFileImpl.class, allScope)))
                    .nonNull()
                    .flatCollection(PropertiesFileImpl::getProperties)
                    .filter(iProperty -> StringUtils.isNotBlank(iProperty.getKey())
                            && StringUtils.isNotBlank(iProperty.getValue())
                            && iProperty.getKey().startsWith("cuba.web.icons."))
                    .forEach(iProperty -> iconInfoProperties.putIfAbsent(convertToIconPreview(iProperty.getKey()), iProperty));
        }

        return iconInfoProperties;
    }

    private IconInfo createIconInfo(IProperty property) {
        String iconFileLocation = Objects.requireNonNull(property.getKey());
        String icon = Objects.requireNonNull(property.getValue());
        String previewAddress = convertToIconPreview(iconFileLocation);
        // Only Font Awesome values get a real icon; any other value yields an IconInfo with a null
        // file that carries just the preview address.
        if (EnumIconsSupport.isFontAwesome(icon)) {
            return new IconInfo(EnumIconsSupport.createCubaFontAwesome(icon, project), previewAddress);
        } else
            return new IconInfo((VirtualFile) null, previewAddress);
    }

    private String convertToIconPreview(String ic) {
        final String PREFIX = "cuba.web.icons.";
        // Example: "cuba.web.icons.ok" loses "cuba.web." to become "icons.ok", then becomes
        // "icons/ok". A key without the prefix only has each "icons." replaced.
        if (ic.startsWith(PREFIX)) {
            ic = ic.substring("cuba.web.".length());
        }
        return ic.replace("icons.", "icons/");
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.appIcons");
    }
}
