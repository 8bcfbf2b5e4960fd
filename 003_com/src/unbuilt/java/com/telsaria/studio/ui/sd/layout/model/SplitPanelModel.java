/*
 * Maps the split XML element onto a vertical or horizontal GUI class through the orientation
 * attribute. fromXml chooses the class after the base load. _toXml writes the orientation back
 * unless the UNKNOWN property is marked as inherited from the parent. isValid judges the two
 * docking properties against the horizontal class whatever the current orientation is.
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

@ForComponent(classes = {VerticalSplitPanel.class, HorizontalSplitPanel.class}, name = "split")
public class SplitPanelModel extends ComponentModel {

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";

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
    protected Element _toXml(Element parent, App app) {
        Element el = super._toXml(parent, app);
        // Any class other than VerticalSplitPanel, including null, is written as horizontal.
        String orientation = componentClass == VerticalSplitPanel.class ? VERTICAL : HORIZONTAL;
        PropertyValue outerState = getProperty(ComponentProperties.UNKNOWN);
        // The UNKNOWN property's inheritance state acts as the switch: when that property is
        // absent or not PARENT, the orientation is written.
        if (outerState == null || outerState.getState() != InheritanceState.PARENT)
            el.setAttribute(ORIENTATION, orientation);
        return el;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> partFileNames) {
        super.fromXml(element, factory, partFileNames);

        // Only an exact "vertical" gives a vertical panel. A missing or different value gives
        // horizontal, which is the reverse of the scroll box default.
        componentClass = VERTICAL.equals(element.getAttribute(ORIENTATION)) ?
                VerticalSplitPanel.class : HorizontalSplitPanel.class;
    }

    @Override
    protected boolean isValid(ComponentProperty property) {
        if (property == GuiComponentProperties.SPLIT_DOCKABLE || property == GuiComponentProperties.SPLIT_DOCK_MODE) {
            // Docking properties are checked against HorizontalSplitPanel even while the panel is
            // vertical.
            return property.isValid(HorizontalSplitPanel.class);
        } else {
            return super.isValid(property);
        }
    }
}
