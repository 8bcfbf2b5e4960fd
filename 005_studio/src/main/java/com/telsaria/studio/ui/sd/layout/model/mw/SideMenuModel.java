/*
 * Model for the SideMenu component named sideMenu, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.SideMenu;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = SideMenu.class, name = "sideMenu")
public class SideMenuModel extends MainWindowComponentModel {
}
