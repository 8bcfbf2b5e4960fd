/*
 * Designer model for the 'valueCollectionDatasource' element, backed by
 * ValueCollectionDatasourceComponent, with no members of its own.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueCollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "valueCollectionDatasource", classes = ValueCollectionDatasourceComponent.class)
public class ValueCollectionDatasourceComponentModel extends NoGuiComponentModel {
}
