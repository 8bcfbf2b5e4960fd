/*
 * Holds one SourceFile, set in the constructor and read through getDataModelItem.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.SourceFile;

public class DataModelNavigatorPositioningEvent {
    private SourceFile dataModelItem;

    public DataModelNavigatorPositioningEvent(SourceFile dataModelItem) {
        this.dataModelItem = dataModelItem;
    }

    public SourceFile getDataModelItem() {
        return dataModelItem;
    }
}
