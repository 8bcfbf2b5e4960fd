/*
 * Lists every Font Awesome glyph known to CubaFontAwesomeImpl as icon editor entries. Each glyph
 * becomes an IconInfo whose value is the glyph name with a font-icon: prefix, and the entries
 * follow the order returned by values().
 */
package com.telsaria.studio.ui.util.icon.loader;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.icon.CubaFontIcon;
import com.telsaria.studio.ui.util.icon.IconsLoader;
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesome;
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesomeImpl;
import com.telsaria.studio.ui.util.icon.util.EnumIconsSupport;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class FontAwesomeIconsLoader extends EnumIconsSupport implements IconsLoader {

    private final CubaFontAwesome cubaFontAwesomeImpl;

    public FontAwesomeIconsLoader(Project project) {
        super(project);
        // Built once per loader from the project, then read by each loadIcons call.
        this.cubaFontAwesomeImpl = new CubaFontAwesomeImpl(project);
    }

    @Override
    public List<IconInfo> loadIcons() {
        List<IconInfo> icons = new ArrayList<>();

        for (CubaFontIcon iconEnum : cubaFontAwesomeImpl.values()) {
            // The value is the prefix joined to the name: a glyph named HOME gives
            // "font-icon:HOME".
            IconInfo iconInfo = new IconInfo(iconEnum, "font-icon:" + iconEnum.getName());
            icons.add(iconInfo);
        }

        return icons;
    }

    @Override
    public String getTitle() {
        return MainResourceBundle.message("IconEditor.fontAwesome");
    }
}
