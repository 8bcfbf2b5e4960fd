/*
 * Designer model for the 'timers' element, backed by the Timers component, adding nothing to its
 * base.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timers;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "timers", classes = Timers.class)
public class TimersModel extends NoGuiComponentModel {

}
