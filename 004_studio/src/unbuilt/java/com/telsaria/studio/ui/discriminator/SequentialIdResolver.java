package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.util.AbstractBeanContainer;

/**
 * Ids come from the panel's nextIndex counter, which increments after each call. Each call yields
 * a new id, even for the same bean.
 */
class SequentialIdResolver implements AbstractBeanContainer.BeanIdResolver<Integer, Attribute> {
    final EntityPropertiesPanel panel;

    SequentialIdResolver(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    public Integer nextId(Attribute bean) {
        return panel.nextIndex++;
    }

    @Override
    public Integer getIdForBean(Attribute bean) {
        return nextId(bean);
    }
}
