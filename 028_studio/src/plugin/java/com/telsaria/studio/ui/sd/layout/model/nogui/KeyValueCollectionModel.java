/*
 * Designer model for the 'keyValueCollection' element, backed by KeyValueCollection, with all
 * behaviour inherited.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(name = "keyValueCollection", classes = KeyValueCollection.class)
public class KeyValueCollectionModel extends NoGuiComponentModel {
}
