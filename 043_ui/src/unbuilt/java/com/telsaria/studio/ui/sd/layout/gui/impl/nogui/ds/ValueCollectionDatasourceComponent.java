/*
 * Holds the settings of a key-value collection datasource: datasource class, maximum results,
 * query, filter, id property, its property list and a store. It always reports itself as a
 * key-value datasource and never as nested, whatever its position in the tree. The accessors only
 * store and return values, with no checks or defaults beyond Java's, so maxResults starts at 0 and
 * every reference starts as null.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceClass;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasMaxResults;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQuery;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQueryFilter;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.KeyValueDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;

@DisplayName(value = "valueCollectionDatasource", useValueAsCaption = true)
public class ValueCollectionDatasourceComponent extends AbstractDatasourceComponent implements BlackBox, HasDatasourceClass,
        HasMaxResults, HasQuery, HasQueryFilter, KeyValueDatasource {

    protected String datasourceClass;
    /**
     * Starts at 0 until set, and the setter accepts any int, including negative values.
     */
    protected int maxResults;
    protected String query;
    protected String filter;
    protected String idProperty;
    /**
     * Kept as a single reference, so the getter returns the same object that was passed in, and
     * changes to it are seen here.
     */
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
        // Fixed at false, unlike DatasourceComponent, which asks its parent.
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
        // Fixed at true; this is what marks the component as a key-value datasource to callers of
        // the interface.
        return true;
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
