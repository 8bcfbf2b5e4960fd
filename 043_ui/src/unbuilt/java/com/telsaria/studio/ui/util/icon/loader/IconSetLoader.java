/*
 * Loads the icons from every icon enum that IconsLoaderHelper finds for one module and flattens
 * them into a single list. Each icon is labeled with its enum constant's value, where
 * CubaIconsLoader uses the field name.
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

public class IconSetLoader implements IconsLoader {

    private final IconsLoaderHelper iconsLoaderHelper;
    private final Module module;

    public IconSetLoader(Project project, Module module) {
        iconsLoaderHelper = IconsLoaderHelper.getInstance(project);
        this.module = module;
    }

    @Override
    public List<IconInfo> loadIcons() {

        // The order follows the enums as the helper returns them, with each enum's icons in load
        // order. Icons repeated across enums are not de-duplicated, unlike the TreeSet in
        // AppIconsLoader.
        return iconsLoaderHelper.findIconEnums(module).stream()
                .flatMap(psiClassOwner ->
                        EnumIconsSupport.loadIconsFromEnum(psiClassOwner, (field, value) -> value).stream())
                .collect(Collectors.toList());
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.iconSet");
    }
}
