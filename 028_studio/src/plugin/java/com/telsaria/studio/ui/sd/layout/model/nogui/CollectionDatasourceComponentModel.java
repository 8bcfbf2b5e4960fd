/*
 * Designer model for the 'collectionDatasource' element, tied to CollectionDatasourceComponent.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.CollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

import java.util.List;

@ForComponent(name = "collectionDatasource", classes = CollectionDatasourceComponent.class)
public class CollectionDatasourceComponentModel extends NoGuiComponentModel {
    @Override
    public List<ComponentModel> getChildComponents() {
        // Only delegates to the parent, so its child list is built the same way as any other
        // non-visual model's.
        return super.getChildComponents();
    }
}
