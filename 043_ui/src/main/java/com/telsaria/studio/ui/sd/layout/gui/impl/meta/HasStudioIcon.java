/*
 * Gets and sets the Swing Icon attached to a studio component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import javax.swing.Icon;

public interface HasStudioIcon {

    Icon getStudioIcon();
    void setStudioIcon(Icon studioIcon);
}
