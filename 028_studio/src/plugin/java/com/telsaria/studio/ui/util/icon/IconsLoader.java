/*
 * Source of icons for the icon editor, with a display title.
 */
package com.telsaria.studio.ui.util.icon;

import com.telsaria.studio.ui.sd.layout.model.IconInfo;

import java.util.Collection;

public interface IconsLoader {

    Collection<IconInfo> loadIcons();

    String getTitle();
}
