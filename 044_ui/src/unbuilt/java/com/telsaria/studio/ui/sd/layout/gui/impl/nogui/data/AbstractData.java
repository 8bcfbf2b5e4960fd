/*
 * Holds a data element's loader and query settings: loader id, loader flags, soft-deletion flag,
 * query, condition and provided flags. getDataSet lists the nested AbstractData entries among the
 * inherited components.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;

import one.util.streamex.StreamEx;

import java.util.Collection;

public class AbstractData extends AbstractDataDatasource implements NoGuiComponent.HasQuery, NoGuiComponent.HasQueryCondition {

    /**
     * loaderId and hasLoader are set independently; giving a loader id does not set hasLoader.
     */
    protected String loaderId;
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

    public Collection<AbstractData> getDataSet(){
        // StreamEx select keeps only elements that are AbstractData instances, subclasses
        // included, in iteration order. It returns a new list, empty when none match.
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
}
