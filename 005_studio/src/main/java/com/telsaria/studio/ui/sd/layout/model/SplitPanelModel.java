/*
 * One model covers vertical and horizontal split panels by keeping the concrete class in a field
 * that setComponentClass or fromXml fills and getClassName reports. Loading chooses vertical only
 * for orientation "vertical" and horizontal for any other value, including none. Saving writes the
 * orientation attribute unless the UNKNOWN property value has state InheritanceState.PARENT.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = {VerticalSplitPanel.class, HorizontalSplitPanel.class},
        name = "split")
public class SplitPanelModel extends ComponentModel {

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";

    public static final String ORIENTATION = "orientation";


    // Null until setComponentClass or fromXml runs; getClassName needs it set, and in _toXml a
    // null value falls through to "horizontal".
    private Class<?> componentClass;

    @Override
    public void setComponentClass(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @Override
    protected Element _toXml(Element parentEl, App app) {
        Element element = super._toXml(parentEl, app);

        String orient = componentClass == VerticalSplitPanel.class ? VERTICAL : HORIZONTAL;
        PropertyValue unknownPropValue = getProperty(ComponentProperties.UNKNOWN);

        // A PARENT-state UNKNOWN value suppresses the attribute; an absent value or any other
        // state writes it, e.g. "vertical" for VerticalSplitPanel.
        if (unknownPropValue == null || unknownPropValue.getState() != InheritanceState.PARENT) {
            element.setAttribute(ORIENTATION, orient);
        }
        return element;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        String orientation = element.getAttribute(ORIENTATION);
        // Horizontal is the fallback, so a panel saved without an orientation attribute loads back
        // as horizontal.
        componentClass = VERTICAL.equals(orientation) ? VerticalSplitPanel.class : HorizontalSplitPanel.class;
    }

    @Override
    protected boolean isValid(ComponentProperty property) {
        // Dock properties are checked against the horizontal panel whatever the orientation
        if (property == GuiComponentProperties.SPLIT_DOCKABLE || property == GuiComponentProperties.SPLIT_DOCK_MODE) {
            return property.isValid(HorizontalSplitPanel.class);
        } else {
            return super.isValid(property);
        }
    }
}
