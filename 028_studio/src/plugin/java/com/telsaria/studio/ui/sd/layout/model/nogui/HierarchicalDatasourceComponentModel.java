/*
 * Designer model for the 'hierarchicalDatasource' element, backed by
 * HierarchicalDatasourceComponent, with all behaviour inherited.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.HierarchicalDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "hierarchicalDatasource", classes = HierarchicalDatasourceComponent.class)
public class HierarchicalDatasourceComponentModel extends NoGuiComponentModel {
}
