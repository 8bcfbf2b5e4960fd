/*
 * Adds the query text and a result limit to the datasource settings, both stored and read back
 * unchanged.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasMaxResults;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQuery;

/**
 * Datasource of an entity collection, loaded by its query. Group and hierarchical datasources
 * extend it.
 */
@DisplayName(value = "collectionDatasource", useValueAsCaption = true)
public class CollectionDatasourceComponent extends DatasourceComponent implements HasMaxResults, HasQuery {

    protected String query;
    /**
     * Zero until set; this class gives zero no special meaning and accepts negative values as
     * given.
     */
    protected int maxResults;

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
