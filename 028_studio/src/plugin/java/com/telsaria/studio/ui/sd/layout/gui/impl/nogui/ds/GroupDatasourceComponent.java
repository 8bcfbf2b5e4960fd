package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;

/**
 * Same as its parent class, except isGroup reports true. It owns its XML tag, as the field group
 * editor's new options datasource is given the tag it creates.
 */
@DisplayName(value = "groupDatasource", useValueAsCaption = true)
public class GroupDatasourceComponent extends CollectionDatasourceComponent implements XmlTagOwner {

    @Override
    public boolean isGroup() {
        return true;
    }
}
