/*
 * Designer model for the 'collection' element, backed by the Collection component, adding nothing
 * to its base.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "collection", classes = Collection.class)
public class CollectionModel extends NoGuiComponentModel {
}
