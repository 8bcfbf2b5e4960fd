/*
 * Describes a single key-value data item with an id property and property definitions, and marks
 * itself as not supporting queries. Unlike KeyValueCollection it keeps the base isGroup value of
 * false, and isCollection does not list it.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperties;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.QueryNotSupported;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;

import java.util.Collections;

import one.util.streamex.StreamEx;

@DisplayName("keyValueInstance")
public class KeyValueInstance extends AbstractData implements HasDatasourceProperties, QueryNotSupported {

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

    @Override
    public boolean isHierarchical() {
        // Answers true, overriding the base false, even though this is a single item.
        return true;
    }

    @Override
    public boolean isKeyValueDs() {
        return true;
    }

    @Override
    public java.util.Collection<DatasourceProperty> getProperties() {
        // Follows the same rule as KeyValueCollection: null properties yield an empty list,
        // otherwise only the DatasourceProperty children are returned in a new list.
        return datasourceProperties == null
                ? Collections.emptyList()
                : StreamEx.of(datasourceProperties.getChildren()).select(DatasourceProperty.class).toList();
    }
}
