/*
 * Designer model for the 'groupDatasource' element, backed by GroupDatasourceComponent, adding
 * nothing to its base.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "groupDatasource", classes = GroupDatasourceComponent.class)
public class GroupDatasourceComponentModel extends NoGuiComponentModel {
}
