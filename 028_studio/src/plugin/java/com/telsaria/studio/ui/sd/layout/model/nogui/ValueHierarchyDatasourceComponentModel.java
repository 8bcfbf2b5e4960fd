/*
 * Designer model for the 'valueHierarchicalDatasource' element, backed by
 * ValueHierarchyDatasourceComponent, with no members of its own.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueHierarchyDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "valueHierarchicalDatasource", classes = ValueHierarchyDatasourceComponent.class)
public class ValueHierarchyDatasourceComponentModel extends NoGuiComponentModel {
}
