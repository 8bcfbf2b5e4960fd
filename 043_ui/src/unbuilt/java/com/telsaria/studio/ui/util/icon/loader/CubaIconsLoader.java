/*
 * Lists the icons declared in the CubaIcon.java enum, found anywhere in the project's full search
 * scope, and labels each icon with its enum constant's field name. The editor tab title comes from
 * the resource bundle key "IconEditor.cubaIcons".
 */
package com.telsaria.studio.ui.util.icon.loader;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.icon.IconsLoader;
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class CubaIconsLoader implements IconsLoader {

    private static final Path CUBA_ICON_JAVA = Paths.get("com", "telsaria", "cuba", "gui", "icons", "CubaIcon.java");

    private final SearchHelper searchHelper;
    private final Project project;

    public CubaIconsLoader(Project project) {
        this.searchHelper = SearchHelper.getInstance(project);
        this.project = project;
    }

    @Override
    public List<IconInfo> loadIcons() {
        PsiJavaFile cubaIconClass = (PsiJavaFile)
                searchHelper.findFile(CUBA_ICON_JAVA, PsiJavaFile.class, GlobalSearchScope.allScope(project));
        // When the file cannot be found the result is an empty, unmodifiable list. The lambda
        // labels icons by field name, where IconSetLoader uses the constant's value instead.
        return cubaIconClass == null ? Collections.emptyList() :
                EnumIconsSupport.loadIconsFromEnum(cubaIconClass, (field, value) -> field.getName());
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.cubaIcons");
    }

}
