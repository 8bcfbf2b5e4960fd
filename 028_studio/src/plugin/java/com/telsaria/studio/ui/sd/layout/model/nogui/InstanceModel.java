/*
 * Designer model for the 'instance' element, backed by the Instance component, adding nothing to
 * its base.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "instance", classes = Instance.class)
public class InstanceModel extends NoGuiComponentModel {
}
