/*
 * Designer model for the 'data' element, backed by the Data component, with no members of its own.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "data", classes = Data.class)
public class DataModel extends NoGuiComponentModel {
}
