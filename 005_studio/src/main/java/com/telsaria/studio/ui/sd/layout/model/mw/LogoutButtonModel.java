/*
 * Model for the LogoutButton component named logoutButton, written with the main prefix by
 * MainWindowComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.LogoutButton;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = LogoutButton.class, name = "logoutButton")
public class LogoutButtonModel extends MainWindowComponentModel { }
