/*
 * Font icon type that also reports a name for each icon.
 */
package com.telsaria.studio.ui.util.icon;

import com.vaadin.server.FontIcon;

public interface CubaFontIcon extends FontIcon {

    String getName();

}
