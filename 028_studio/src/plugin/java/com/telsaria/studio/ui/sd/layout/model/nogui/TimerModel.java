/*
 * Designer model for the 'timer' element, backed by the Timer component, adding nothing to its
 * base.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "timer", classes = Timer.class)
public class TimerModel extends NoGuiComponentModel {

}
