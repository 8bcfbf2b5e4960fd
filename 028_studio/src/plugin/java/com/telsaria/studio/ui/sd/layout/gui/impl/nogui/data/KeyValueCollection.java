/*
 * Describes a hierarchical key-value collection data component with paging bounds, an id property
 * and a list of property definitions. It reports itself as hierarchical, key-value and grouped
 * where the base class answers false.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;

import java.util.Collections;

import one.util.streamex.StreamEx;

@DisplayName("keyValueCollection")
public class KeyValueCollection extends AbstractData implements HasDatasourceProperties {

    /**
     * Both bounds default to 0 as int fields, and nothing here checks that they are non-negative.
     */
    protected int firstResult;
    protected int maxResults;
    protected String idProperty;

    protected DatasourceProperties datasourceProperties;

    @Override
    public String getIdProperty() {
        return idProperty;
    }

    @Override
    public void setIdProperty(String idProperty) {
        this.idProperty = idProperty;
    }

    @Override
    public DatasourceProperties getDatasourceProperties() {
        return datasourceProperties;
    }

    @Override
    public void setDatasourceProperties(DatasourceProperties datasourceProperties) {
        this.datasourceProperties = datasourceProperties;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public void setFirstResult(int firstResult) {
        this.firstResult = firstResult;
    }

    @Override
    public boolean isHierarchical() {
        return true;
    }

    @Override
    public boolean isKeyValueDs() {
        return true;
    }

    @Override
    public java.util.Collection<DatasourceProperty> getProperties() {
        // A null DatasourceProperties gives an empty list instead of failing. Otherwise only the
        // children that are DatasourceProperty instances are kept, in their order, and copied into
        // a new list.
        return datasourceProperties == null
                ? Collections.emptyList()
                : StreamEx.of(datasourceProperties.getChildren()).select(DatasourceProperty.class).toList();
    }

    @Override
    public boolean isGroup() {
        // Overrides the base false; KeyValueInstance does not, so of the two key-value types only
        // this one is a group.
        return true;
    }
}
