/*
 * Single-entry counterpart of KeyValueCollection, with the same id property, datasource properties
 * and store fields but no paging values. It does not override isGroup, so grouping stays as its
 * superclass defines it, while hierarchical and key-value both report true whatever is stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.KeyValueDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;

@DisplayName("keyValueInstance")
public class KeyValueInstance extends AbstractData implements BlackBox,
                                                              KeyValueDatasource {

    protected String idProperty;

    protected DatasourceProperties datasourceProperties;

    /**
     * The store value is a plain string returned exactly as set, and nothing here checks it
     * against anything.
     */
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

    /**
     * Unlike KeyValueCollection, only these two flags are forced to true here.
     */
    @Override
    public boolean isHierarchical() {
        return true;
    }

    @Override
    public boolean isKeyValueDs() {
        return true;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }
}
