/*
 * Base for data components that can nest inside one another. It carries query, condition and
 * loader settings as plain fields, alongside the identity and inheritance state it inherits from
 * AbstractDataDatasource.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQuery;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQueryCondition;

import one.util.streamex.StreamEx;

public class AbstractData extends AbstractDataDatasource implements HasQuery, HasQueryCondition {

    protected String loaderId;
    /**
     * Unlike the other settings this flag is private, so subclasses reach it only through
     * isHasLoader and setHasLoader.
     */
    private boolean hasLoader;
    protected boolean softDeletion;
    protected String query;
    protected boolean provided;
    protected boolean loaderProvided;
    protected String condition;

    public String getLoaderId() {
        return loaderId;
    }

    public void setLoaderId(String loaderId) {
        this.loaderId = loaderId;
    }

    public boolean isSoftDeletion() {
        return softDeletion;
    }

    public void setSoftDeletion(boolean softDeletion) {
        this.softDeletion = softDeletion;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isProvided() {
        return provided;
    }

    public void setProvided(boolean provided) {
        this.provided = provided;
    }

    public boolean isLoaderProvided() {
        return loaderProvided;
    }

    public void setLoaderProvided(boolean loaderProvided) {
        this.loaderProvided = loaderProvided;
    }

    public java.util.Collection<AbstractData> getDataSet() {
        // Keeps only the direct children that are AbstractData, cast and copied into a new list.
        // Children of other types are skipped and grandchildren are not included;
        // Data.getAllDataSet recurses through this method to reach deeper levels.
        return StreamEx.of(components).select(AbstractData.class).toList();
    }

    public boolean isHasLoader() {
        return hasLoader;
    }

    public void setHasLoader(boolean hasLoader) {
        this.hasLoader = hasLoader;
    }

    @Override
    public String getCondition() {
        return condition;
    }

    @Override
    public void setCondition(String condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Never returns null: a component with no id prints as an empty string.
        return componentId != null ? componentId : "";
    }
}
