/*
 * Collects the icons that a project's web theme defines, for the app icons section of the icon
 * editor. loadIcons takes the theme from the web module's cuba.web.theme property, or the default
 * theme, and reads the icon mappings from that theme's properties file. It then walks every
 * directory named after the theme, adding to one sorted set. getThemeMappingProperties is the
 * shared parser behind both loadIcons and findReplace: it keys each cuba.web.icons.* property by
 * its preview path and merges in files named by @include.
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
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppIconsLoader extends EnumIconsSupport implements IconsLoader {

    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final StudioProject studioProject;
    private final GlobalSearchScope allScope;

    public AppIconsLoader(Project project) {
        super(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.allScope = GlobalSearchScope.allScope(project);
    }

    @Override
    public Set<IconInfo> loadIcons() {
        // A blank or missing property falls back to the theme that ThemeManager reports as the
        // default for the project.
        String theme = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");
        if (StringUtils.isBlank(theme)) {
            theme = ThemeManager.getDefaultTheme(StudioProject.getInstance(studioProject.getProject()));
        }

        // A TreeSet keeps only one of any IconInfo instances that compareTo finds equal, and add
        // never replaces an existing element. So the mapping entries added first take precedence
        // over equal ones added later through the directory scan.
        Set<IconInfo> icons = new TreeSet<>(IconInfo::compareTo);

        PropertiesFileImpl propertiesFile = getPropertiesFile(theme);
        if (propertiesFile != null) {
            // Values that createIconInfo turns into null are dropped.
            icons.addAll(StreamEx.of(getThemeMappingProperties(propertiesFile).values())
                    .map(this::createIconInfo)
                    .nonNull()
                    .toList());
        }

        // The search uses the all scope, so directories with the theme's name in libraries are
        // found as well as those in project sources. Each one is walked recursively, and its
        // visitor receives the same set.
        List<PsiDirectory> themeFolders = (List<PsiDirectory>) (List) searchHelper.findDirectoriesByName(theme, GlobalSearchScope.allScope(studioProject.getProject()));
        for (PsiDirectory themeFolder : themeFolders) {
            VfsUtilCore.processFilesRecursively(themeFolder.getVirtualFile(), new AppIconsFileVisitor(themeFolder.getVirtualFile(), icons));
        }

        return icons;
    }

    public PropertiesFileImpl getPropertiesFile(String theme) {
        // For example, theme "mytheme" gives com/telsaria/cuba/mytheme-theme.properties, using the
        // platform's path separator.
        String themeRelativePath = Paths.get("com", "telsaria", "cuba", theme + "-theme.properties")
                .toString();

        // Returns null when no file at that relative path exists in the all scope. Callers check
        // for this.
        return searchHelper.findFile(themeRelativePath, PropertiesFileImpl.class, allScope);
    }

    @Nullable
    public String findReplace(String theme, String key) {
        PropertiesFileImpl propertiesFile = getPropertiesFile(theme);
        if (propertiesFile == null) {
            return null;
        }
        // The map is keyed by preview form, so key must already be converted: for example,
        // "icons/CREATE" matches the property cuba.web.icons.CREATE.
        IProperty property = getThemeMappingProperties(propertiesFile).get(key);
        if (property == null) {
            return null;
        }

        return property.getValue();
    }

    @NotNull
    public Map<String, IProperty> getThemeMappingProperties(PropertiesFileImpl propertiesFile) {
        // Only properties whose key and value are both non-blank and whose key starts with
        // cuba.web.icons. are kept. Collectors.toMap has no merge function here, so two properties
        // that convert to the same preview key make it throw IllegalStateException.
        Map<String, IProperty> propertiesMap = StreamEx.of(propertiesFile.getProperties())
                .filter(property -> StringUtils.isNotBlank(property.getKey())
                        && StringUtils.isNotBlank(property.getValue()))
                .filter(property -> property.getKey().startsWith("cuba.web.icons."))
                .collect(Collectors.toMap(
                        property -> convertToIconPreview(property.getKey()),
                        property -> property));

        // The @include value is split on commas, and each part is resolved as a path through
        // findFile. Parts that do not resolve are skipped. Included files are read only one level
        // deep: their own @include entries are not followed.
        IProperty impProperty = propertiesFile.findPropertyByKey("@include");
        if (impProperty != null && StringUtils.isNotBlank(impProperty.getValue())) {
            StreamEx.of(impProperty.getValue().split(","))
                    .map(s -> searchHelper.findFile(s, PropertiesFileImpl.class, allScope))
                    .nonNull()
                    .flatCollection(PropertiesFileImpl::getProperties)
                    .filter(property -> StringUtils.isNotBlank(property.getKey())
                            && StringUtils.isNotBlank(property.getValue()))
                    .filter(property -> property.getKey().startsWith("cuba.web.icons."))
                    .forEach(property -> propertiesMap.putIfAbsent(convertToIconPreview(property.getKey()), property));
        }

        return propertiesMap;
    }

    private IconInfo createIconInfo(IProperty property) {
        String preparedKey = convertToIconPreview(Objects.requireNonNull(property.getKey()));

        String content = Objects.requireNonNull(property.getValue());
        if (isFontAwesome(content)) {
            return new IconInfo(createCubaFontAwesome(content), preparedKey);
        }

        // This entry carries no image file and no glyph, only the preview key.
        return new IconInfo((VirtualFile) null, preparedKey);
    }

    /**
     * For example, cuba.web.icons.SAVE becomes icons.SAVE and then icons/SAVE. replace changes
     * every occurrence of "icons.", not just the first one.
     */
    private String convertToIconPreview(String iconKey) {
        if (iconKey.startsWith("cuba.web.icons.")) {
            iconKey = iconKey.substring("cuba.web.".length());
        }

        return iconKey.replace("icons.", "icons/");
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.appIcons");
    }
}
