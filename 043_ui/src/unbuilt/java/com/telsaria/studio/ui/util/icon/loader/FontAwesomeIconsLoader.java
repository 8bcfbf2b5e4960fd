/*
 * Builds one icon entry for each Font Awesome icon that CubaFontAwesomeImpl returns for the
 * project. The preview address of each entry is "font-icon:" followed by the icon name.
 */
package com.telsaria.studio.ui.util.icon.loader;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.icon.CubaFontIcon;
import com.telsaria.studio.ui.util.icon.IconsLoader;
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesome;
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesomeImpl;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class FontAwesomeIconsLoader implements IconsLoader {

    private final CubaFontAwesome cubaFontAwesomeImpl;

    public FontAwesomeIconsLoader(Project project) {
        cubaFontAwesomeImpl = new CubaFontAwesomeImpl(project);
    }

    @Override
    public List<IconInfo> loadIcons() {
        List<IconInfo> icons = new ArrayList<>();
        for (CubaFontIcon cubaFontIcon : cubaFontAwesomeImpl.values()) {
            // The preview address is the icon name prefixed with "font-icon:", e.g. "font-icon:" +
            // getName().
            icons.add(new IconInfo(cubaFontIcon, "font-icon:" + cubaFontIcon.getName()));
        }
        return icons;
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.fontAwesome");
    }
}
