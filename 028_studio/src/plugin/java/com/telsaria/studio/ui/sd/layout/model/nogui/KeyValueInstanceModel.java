/*
 * Designer model for the 'keyValueInstance' element, backed by KeyValueInstance, with no members
 * of its own.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueInstance;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "keyValueInstance", classes = KeyValueInstance.class)
public class KeyValueInstanceModel extends NoGuiComponentModel {
}
