/*
 * Designer model for the 'actions' element, backed by the Actions component, with all behaviour
 * inherited.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "actions", classes = Actions.class)
public class ActionsModel extends NoGuiComponentModel {
}
