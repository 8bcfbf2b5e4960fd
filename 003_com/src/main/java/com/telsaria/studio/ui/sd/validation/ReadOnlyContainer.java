/*
 * Presents the dialog's configured width and height as the size of a component that exposes
 * another container's children and inheritance data, so the dialog rules can test those children
 * against the dialog size. Changes to inheritance data are refused.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.AbstractComponent;

import java.util.Collection;
import java.util.Map;

class ReadOnlyContainer extends AbstractComponent implements Container {
    private Container delegate;

    ReadOnlyContainer(Container delegate, DialogOptions dialogOptions) {
        this.delegate = delegate;

        String width = ComponentProperty.getProcessedAttrValue(dialogOptions.getWidth(), "800");
        String height = ComponentProperty.getProcessedAttrValue(dialogOptions.getHeight(), "600");
        //"auto" is mapped to an undefined size
        setWidth("auto".equalsIgnoreCase(width) ? "-1px" : width);
        setHeight("auto".equalsIgnoreCase(height) ? "-1px" : height);
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        return delegate.getOwnComponents();
    }

    @Override
    public InheritanceState getInheritanceState() {
        return delegate.getInheritanceState();
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        throw new UnsupportedOperationException("This is readonly component");
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return delegate.getInheritanceMap();
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        throw new UnsupportedOperationException("This is readonly component");
    }
}
