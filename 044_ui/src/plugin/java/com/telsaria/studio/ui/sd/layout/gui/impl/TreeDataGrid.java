package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;

/**
 * Design-time model of a tree data grid: a data grid whose rows form a hierarchy. The hierarchy
 * property, the column that shows the tree and showOrphans are plain fields.
 */
@DisplayName("treeDataGrid")
public class TreeDataGrid extends DataGrid implements GuiComponent.HasHierarchyProperty {

    private String hierarchyProperty;

    private String hierarchyColumn;

    /**
     * Defaults to true, the default of the showOrphans property.
     */
    private boolean showOrphans = true;

    public String getHierarchyProperty() {
        return hierarchyProperty;
    }

    public void setHierarchyProperty(String hierarchyProperty) {
        this.hierarchyProperty = hierarchyProperty;
    }

    public String getHierarchyColumn() {
        return hierarchyColumn;
    }

    public void setHierarchyColumn(String hierarchyColumn) {
        this.hierarchyColumn = hierarchyColumn;
    }

    public boolean isShowOrphans() {
        return showOrphans;
    }

    public void setShowOrphans(boolean showOrphans) {
        this.showOrphans = showOrphans;
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.TreeDataGrid";
    }
}
