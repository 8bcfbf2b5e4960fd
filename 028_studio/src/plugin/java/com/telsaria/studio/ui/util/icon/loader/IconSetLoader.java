/*
 * Gathers icons from every icon enum that IconsLoaderHelper finds in one module and flattens them
 * into a single list for the icon editor, labelled with the icon set title.
 */
package com.telsaria.studio.ui.util.icon.loader;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.icon.IconsLoader;
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport;
import com.telsaria.studio.ui.util.icon.util.IconsLoaderHelper;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.stream.Collectors;

public class IconSetLoader extends EnumIconsSupport implements IconsLoader {

    private final IconsLoaderHelper iconsLoaderHelper;
    private final Module module;

    public IconSetLoader(Project project, Module module) {
        super(project);
        this.iconsLoaderHelper = IconsLoaderHelper.getInstance(project);
        this.module = module;
    }

    @Override
    public List<IconInfo> loadIcons() {
        // Enum results are concatenated in the order the helper returns the classes. Unlike
        // CubaIconsLoader, each value is the string that the support code passes in, not the field
        // name.
        return iconsLoaderHelper.findIconEnums(module).stream()
                .flatMap(psiClass -> loadIconsFromEnum(psiClass, (field, s) -> s).stream())
                .collect(Collectors.toList());
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.iconSet");
    }
}
