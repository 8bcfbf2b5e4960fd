/*
 * Value collection datasource that differs from its parent only in reporting itself a group.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;

@DisplayName(value = "valueGroupDatasource", useValueAsCaption = true)
public class ValueGroupDatasourceComponent extends ValueCollectionDatasourceComponent {

    @Override
    public boolean isGroup() {
        return true;
    }
}
