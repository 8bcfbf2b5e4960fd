/*
 * Base for datasource components: it finds its enclosing DsContext, lists its direct child
 * datasources, and counts as a collection when it is a value-collection or collection datasource
 * or any subclass of those.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.vaadin.ui.Component;

import java.util.Collection;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

public class AbstractDatasourceComponent extends AbstractDataDatasource {

    @Nullable
    public DsContext getDsContext() {
        Component parent = getParent();
        // Walks up the parents and stops at the first DsContext; it returns null when the root is
        // reached without finding one.
        while (parent != null && !(parent instanceof DsContext)) {
            parent = parent.getParent();
        }
        return parent == null ? null : (DsContext) parent;
    }

    public Collection<AbstractDatasourceComponent> getDatasources() {
        return StreamEx.of(components).select(AbstractDatasourceComponent.class).toList();
    }

    @Override
    public boolean isCollection() {
        return (this instanceof ValueCollectionDatasourceComponent || this instanceof CollectionDatasourceComponent);
    }
}
