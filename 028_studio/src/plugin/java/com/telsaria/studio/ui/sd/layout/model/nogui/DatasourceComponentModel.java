/*
 * Designer model for the 'datasource' element, backed by DatasourceComponent, with all behaviour
 * inherited from its base.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "datasource", classes = DatasourceComponent.class)
public class DatasourceComponentModel extends NoGuiComponentModel {
}
