package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

/**
 * A vertical box that only holds other designer nodes and has no properties of its own. Each
 * subclass says which children it accepts.
 */
public abstract class EmptyVBoxComponent extends EditableVerticalLayout implements SelectiveContainer {

    /**
     * A subclass that does not say which children it accepts, such as a collection item, holds none.
     */
    @Override
    public boolean canContain(Component component) {
        return false;
    }
}
