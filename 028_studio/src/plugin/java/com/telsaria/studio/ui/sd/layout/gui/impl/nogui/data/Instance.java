package com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceEntity;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperty;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceView;

/**
 * Data container of a single entity instance, given by its entity and view; a nested one
 * takes it from a property of its parent.
 */
@DisplayName("instance")
public class Instance extends AbstractData implements HasDatasourceEntity, HasDatasourceProperty, HasDatasourceView {
    protected String entity;
    protected Object viewObject;
    protected String property;

    @Override
    public String getEntity() {
        return entity;
    }

    @Override
    public void setEntity(String entity) {
        this.entity = entity;
    }

    @Override
    public Object getViewObject() {
        return viewObject;
    }

    @Override
    public void setViewObject(Object viewObject) {
        this.viewObject = viewObject;
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    public void setProperty(String property) {
        this.property = property;
    }
}
