/*
 * Model for vertical and horizontal split panels, which share one XML element and are told apart
 * by an orientation attribute. fromXml chooses the concrete component class from that attribute,
 * and _toXml writes it back from the class. It also makes the two split dock properties valid for
 * every split panel by checking them against the horizontal class.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {VerticalSplitPanel.class, HorizontalSplitPanel.class}, name = "split")
public class SplitPanelModel extends ComponentModel {

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";

    // Chosen by fromXml or setComponentClass; getClassName needs it set first.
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
    @NotNull
    protected XmlTag _toXml(XmlTag parentTag) {

        XmlTag xmlTag = super._toXml(parentTag);

        // Any class other than VerticalSplitPanel, including an unset one, is written as
        // horizontal.
        String orientation = (componentClass == VerticalSplitPanel.class) ? VERTICAL : HORIZONTAL;
        PropertyValue propertyValue = getProperty(ComponentProperties.UNKNOWN);
        // The orientation is left out only when the ComponentProperties.UNKNOWN value exists and
        // its state is PARENT; a missing value still writes it.
        if (propertyValue == null || propertyValue.getState() != InheritanceState.PARENT) {
            xmlTag.setAttribute(ORIENTATION, orientation);
        }

        return xmlTag;
    }

    @Override
    public void fromXml(XmlTag rootTag, ComponentModelFactory factory, Set<String> tags) {
        super.fromXml(rootTag, factory, tags);

        // Unlike the scroll box, a missing or unrecognised orientation here yields the horizontal
        // class; only the exact value "vertical" gives a vertical panel.
        componentClass = (VERTICAL.equals(rootTag.getAttributeValue(ORIENTATION)))
                ? VerticalSplitPanel.class : HorizontalSplitPanel.class;

    }

    @Override
    protected boolean isValid(ComponentProperty property) {
        // These two properties are checked against HorizontalSplitPanel even when the model holds
        // a vertical panel, so a vertical panel accepts them too.
        if (property == GuiComponentProperties.SPLIT_DOCKABLE || property == GuiComponentProperties.HOR_SPLIT_DOCK_MODE) {
            return property.isValid(HorizontalSplitPanel.class);
        } else {
            return super.isValid(property);
        }
    }
}
