/*
 * Model for the Menu component named menu, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.Menu;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = Menu.class, name = "menu")
public class MenuModel extends MainWindowComponentModel {
}
