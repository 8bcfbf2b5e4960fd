/*
 * Designer model for the 'valueGroupDatasource' element, backed by ValueGroupDatasourceComponent,
 * with all behaviour inherited.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueGroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "valueGroupDatasource", classes = ValueGroupDatasourceComponent.class)
public class ValueGroupDatasourceComponentModel extends NoGuiComponentModel {
}
