/*
 * Describes a key-value collection datasource as a set of settings: datasource class, query,
 * filter, maximum result count, id property, store, and a DatasourceProperties node. Each setting
 * is a plain field behind a getter and setter, with no checks. It also gives fixed answers: it
 * reports itself a key-value datasource and not nested, and through AbstractDatasourceComponent it
 * counts as a collection.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;

import java.util.Collection;
import java.util.Collections;

import one.util.streamex.StreamEx;

@DisplayName(value = "valueCollectionDatasource", useValueAsCaption = true)
public class ValueCollectionDatasourceComponent extends AbstractDatasourceComponent
        implements BlackBox,
        NoGuiComponent.HasDatasourceClass,
        NoGuiComponent.HasDatasourceProperties,
        NoGuiComponent.HasMaxResults,
        NoGuiComponent.HasQuery,
        NoGuiComponent.HasQueryFilter {

    protected String datasourceClass;

    /**
     * This is zero until set, as for any int field; the setter accepts any value, including
     * negative ones.
     */
    protected int maxResults;

    protected String query;

    protected String filter;

    protected String idProperty;

    protected DatasourceProperties datasourceProperties;

    protected String store;

    @Override
    public String getDatasourceClass() {
        return datasourceClass;
    }

    @Override
    public void setDatasourceClass(String datasourceClass) {
        this.datasourceClass = datasourceClass;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public boolean isNested() {
        // Fixed to false; neither ValueGroupDatasourceComponent nor
        // ValueHierarchyDatasourceComponent overrides it.
        return false;
    }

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
    public boolean isKeyValueDs() {
        return true;
    }

    @Override
    public Collection<DatasourceProperty> getProperties() {
        // With no properties node set, this returns an empty list. Otherwise it keeps only the
        // node's children that are DatasourceProperty instances, in their original order, and
        // drops children of any other type.
        return datasourceProperties == null ? Collections.<DatasourceProperty>emptyList() :
                StreamEx.of(datasourceProperties.getChildren()).select(DatasourceProperty.class).toList();
    }

    @Override
    public String getFilter() {
        return filter;
    }

    @Override
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }
}
