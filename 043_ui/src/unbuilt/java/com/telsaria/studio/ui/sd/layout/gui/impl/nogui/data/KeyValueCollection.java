/*
 * Key-value data source for a collection of entries, holding an id property, datasource
 * properties, a store string and the paging values firstResult and maxResults. It overrides
 * isHierarchical, isKeyValueDs and isGroup to return true, and because
 * AbstractDataDatasource.isCollection names this type, it is also treated as a collection.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.KeyValueDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;

@DisplayName("keyValueCollection")
public class KeyValueCollection extends AbstractData implements BlackBox,
                                                                KeyValueDatasource {
    /**
     * Both paging values start at 0, and their setters take any int, including negative ones,
     * without a check.
     */
    protected int firstResult;

    protected int maxResults;
    protected String idProperty;

    protected DatasourceProperties datasourceProperties;

    protected String store;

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

    /**
     * These answers are fixed as true whatever is stored, so callers that branch on them always
     * treat this source as a hierarchical key-value group.
     */
    @Override
    public boolean isHierarchical() {
        return true;
    }

    @Override
    public boolean isKeyValueDs() {
        return true;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }
}
