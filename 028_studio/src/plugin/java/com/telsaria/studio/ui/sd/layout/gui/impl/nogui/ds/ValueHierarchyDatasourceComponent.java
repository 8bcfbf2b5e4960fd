/*
 * Value collection datasource that reports itself hierarchical and stores a hierarchyProperty
 * string next to its inherited settings; the setter accepts any string without checking it.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;

@DisplayName(value = "valueHierarchicalDatasource", useValueAsCaption = true)
public class ValueHierarchyDatasourceComponent extends ValueCollectionDatasourceComponent {

    protected String hierarchyProperty;

    public String getHierarchyProperty() {
        return hierarchyProperty;
    }

    public void setHierarchyProperty(String hierarchyProperty) {
        this.hierarchyProperty = hierarchyProperty;
    }

    @Override
    public boolean isHierarchical() {
        return true;
    }
}
