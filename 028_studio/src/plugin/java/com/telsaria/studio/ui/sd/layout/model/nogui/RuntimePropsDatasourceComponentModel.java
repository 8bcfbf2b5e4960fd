/*
 * Designer model for the 'runtimePropsDatasource' element, backed by
 * RuntimePropsDatasourceComponent, with all behaviour inherited.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.RuntimePropsDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "runtimePropsDatasource", classes = RuntimePropsDatasourceComponent.class)
public class RuntimePropsDatasourceComponentModel extends NoGuiComponentModel {
}
