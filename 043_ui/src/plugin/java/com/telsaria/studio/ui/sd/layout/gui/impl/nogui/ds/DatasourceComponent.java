/*
 * Holds the settings of one datasource node in the layout designer: entity, view object,
 * datasource class, property path and two flags. Values are only stored and returned here, with no
 * checks. Only other DatasourceComponent instances may be placed inside it, so datasources form a
 * tree. The node reports itself as nested when its Vaadin parent is also a DatasourceComponent,
 * and as a collection when this object is a CollectionDatasourceComponent.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceClass;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceEntity;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperty;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceView;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.vaadin.ui.Component;

@DisplayName(value = "datasource", useValueAsCaption = true)
public class DatasourceComponent extends AbstractDatasourceComponent implements HasDatasourceClass, HasDatasourceEntity,
        HasDatasourceProperty, HasDatasourceView, SelectiveContainer {

    protected String entity;
    /**
     * Holds any object, not just a string; it is read and written through getViewObject and
     * setViewObject.
     */
    protected Object viewName;
    protected String datasourceClass;
    protected boolean loadDynamicAttributes;
    /**
     * Starts as true, while loadDynamicAttributes starts as false, so a fresh node allows commit
     * unless told otherwise.
     */
    protected boolean allowCommit = true;
    private String property;

    @Override
    public String getEntity() {
        return entity;
    }

    @Override
    public void setEntity(String entity) {
        this.entity = entity;
    }

    @Override
    public Object getViewObject() {
        return viewName;
    }

    @Override
    public void setViewObject(Object viewObject) {
        viewName = viewObject;
    }

    @Override
    public String getDatasourceClass() {
        return datasourceClass;
    }

    @Override
    public void setDatasourceClass(String datasourceClass) {
        this.datasourceClass = datasourceClass;
    }

    public boolean isLoadDynamicAttributes() {
        return loadDynamicAttributes;
    }

    public void setLoadDynamicAttributes(boolean loadDynamicAttributes) {
        this.loadDynamicAttributes = loadDynamicAttributes;
    }

    public boolean isAllowCommit() {
        return allowCommit;
    }

    public void setAllowCommit(boolean allowCommit) {
        this.allowCommit = allowCommit;
    }

    @Override
    public boolean canContain(Component component) {
        // Any other kind of component is refused, so only datasources can be dropped inside a
        // datasource.
        return component instanceof DatasourceComponent;
    }

    @Override
    public boolean isNested() {
        // Depends on the current Vaadin parent, so the answer changes if the node is moved; a
        // detached node with no parent reports false.
        return getParent() instanceof DatasourceComponent;
    }

    @Override
    public boolean isCollection() {
        // Decided by the runtime type of this object rather than by a stored flag.
        return this instanceof CollectionDatasourceComponent;
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
    }


}
