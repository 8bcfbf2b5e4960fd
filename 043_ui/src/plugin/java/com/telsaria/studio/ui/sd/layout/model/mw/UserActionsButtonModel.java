/*
 * Declares, through its annotation, a main-window model for the UserActionsButton component under
 * the name userActionsButton, and inherits all of its behaviour.
 */
package com.telsaria.studio.ui.sd.layout.model.mw;

import com.telsaria.studio.ui.sd.layout.gui.impl.mw.UserActionsButton;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = UserActionsButton.class, name = "userActionsButton")
public class UserActionsButtonModel extends MainWindowComponentModel
{
}
