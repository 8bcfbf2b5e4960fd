/*
 * Produces the built-in platform icon list for the icon editor by finding the CubaIcon enum source
 * in any scope and reading its constants through the shared enum support.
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

import java.util.Collections;
import java.util.List;

public class CubaIconsLoader extends EnumIconsSupport implements IconsLoader {

    /**
     * Relative path that is resolved with findFile across the project and its libraries.
     */
    private static final String CUBA_ICON_JAVA = "com/telsaria/cuba/gui/icons/CubaIcon.java";

    private final SearchHelper searchHelper;
    private final Project project;

    public CubaIconsLoader(Project project) {
        super(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.project = project;
    }

    @Override
    public List<IconInfo> loadIcons() {
        PsiJavaFile cubaIconsEnum = searchHelper.findFile(
                CUBA_ICON_JAVA,
                PsiJavaFile.class,
                GlobalSearchScope.allScope(project));
        // When the enum source cannot be found, the result is an empty list rather than null. For
        // each constant, the field's own name is used as the value, and the string that the
        // support code offers is ignored.
        return cubaIconsEnum == null
                ? Collections.emptyList()
                : loadIconsFromEnum(cubaIconsEnum, (field, s) -> field.getName());
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.cubaIcons");
    }
}
