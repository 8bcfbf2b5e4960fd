/*
 * Collection datasource that reports itself hierarchical and carries a hierarchyProperty string,
 * which it stores and returns without any check.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;

@DisplayName(value = "hierarchicalDatasource", useValueAsCaption = true)
public class HierarchicalDatasourceComponent extends CollectionDatasourceComponent {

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
