/*
 * Designer model bound to the 'action' element and its Action component, with all behaviour
 * inherited.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "action", classes = Action.class)
public class ActionModel extends NoGuiComponentModel {
}
