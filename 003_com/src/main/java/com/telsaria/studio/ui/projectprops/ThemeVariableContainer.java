/*
 * Wraps a collection of ThemeVariable beans in a Vaadin bean item container. The getAllItemIds
 * override only delegates to the parent, so item ids come back exactly as the parent provides
 * them.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.vaadin.data.util.BeanItemContainer;

import java.util.Collection;
import java.util.List;

class ThemeVariableContainer extends BeanItemContainer<ThemeVariable> {
    ThemeVariableContainer(Collection<ThemeVariable> collection) {
        super(ThemeVariable.class, collection);
    }

    @Override
    protected List<ThemeVariable> getAllItemIds() {
        return super.getAllItemIds();
    }
}
