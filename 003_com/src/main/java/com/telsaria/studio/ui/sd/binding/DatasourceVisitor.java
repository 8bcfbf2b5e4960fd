package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.model.Datasource;

/**
 * Visitor for forEachDatasource. Each node is visited once, parents before children.
 */
interface DatasourceVisitor {
    /**
     * Called on each node during a forEachDatasource() traversal
     */
    void accept(Datasource datasource);
}
