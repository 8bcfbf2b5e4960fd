package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;

import java.util.Collection;

/**
 * Non-visual designer component: data, datasources, actions, timers and other descriptor sections
 * that the designer keeps in the hierarchy but does not draw.
 */
public interface NoGuiComponent extends Identifiable, Inheritable {

    interface HasDatasourceClass {

        String getDatasourceClass();

        void setDatasourceClass(String datasourceClass);
    }

    interface HasDatasourceEntity {

        String getEntity();

        void setEntity(String entity);
    }

    interface HasDatasourceProperty {

        String getProperty();

        void setProperty(String property);
    }

    /**
     * The view object is either a view name or an inline View.
     */
    interface HasDatasourceView {

        Object getViewObject();

        void setViewObject(Object viewObject);
    }

    interface HasMaxResults {

        int getMaxResults();

        void setMaxResults(int maxResults);
    }

    interface HasQuery {

        String getQuery();

        void setQuery(String query);

        /**
         * A nested holder takes its data from its parent and has no query of its own.
         */
        boolean isNested();
    }

    interface HasQueryFilter {

        String getFilter();

        void setFilter(String filter);
    }

    interface HasQueryCondition {

        String getCondition();

        void setCondition(String condition);
    }

    /**
     * Marker interface for data, that does not support a query.
     */
    interface QueryNotSupported {
    }

    /**
     * Key-value data: its properties are declared in the descriptor, not taken from an entity.
     */
    interface KeyValueDatasource {

        String getIdProperty();

        void setIdProperty(String idProperty);

        DatasourceProperties getDatasourceProperties();

        void setDatasourceProperties(DatasourceProperties datasourceProperties);

        Collection<DatasourceProperty> getProperties();
    }

    interface HasDatasourceProperties extends KeyValueDatasource {
    }
}
