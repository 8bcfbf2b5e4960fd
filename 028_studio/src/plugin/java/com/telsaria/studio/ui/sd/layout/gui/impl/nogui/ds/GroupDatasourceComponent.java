package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;

/**
 * Same as its parent class, except isGroup reports true.
 */
@DisplayName(value = "groupDatasource", useValueAsCaption = true)
public class GroupDatasourceComponent extends CollectionDatasourceComponent {

    @Override
    public boolean isGroup() {
        return true;
    }
}
