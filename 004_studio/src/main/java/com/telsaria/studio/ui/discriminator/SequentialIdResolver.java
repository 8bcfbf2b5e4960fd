package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.data.util.AbstractBeanContainer;

/**
 * Ids come from the panel's lastAttrsId counter, which increments after each call. Each call yields
 * a new id, even for the same bean.
 */
public class SequentialIdResolver implements AbstractBeanContainer.BeanIdResolver<Integer, EntityAttribute> {
    final EntityPropertiesPanel panel;

    public SequentialIdResolver(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    public Integer nextId(EntityAttribute bean) {
        return panel.lastAttrsId++;
    }

    @Override
    public Integer getIdForBean(EntityAttribute bean) {
        return nextId(bean);
    }
}
