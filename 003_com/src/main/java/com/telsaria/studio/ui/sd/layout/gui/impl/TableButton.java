/*
 * Contract for a table-bound button: besides caption, description and icon, it carries
 * string-valued target table, exclude and open type settings, and it is marked HeightNotSupported.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;

public interface TableButton extends GuiComponent, HasCaption, HasDescription, HasIcon, HeightNotSupported {
    String getForTable();

    void setForTable(String s);

    String getExclude();

    void setExclude(String s);

    String getOpenType();

    void setOpenType(String s);
}
