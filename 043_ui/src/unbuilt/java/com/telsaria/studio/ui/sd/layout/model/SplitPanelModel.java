/*
 * A single model covers vertical and horizontal split panels and stores the concrete class in a
 * field. fromXml sets that field from the orientation attribute before the base load runs. _toXml
 * derives the orientation from the class and writes it unless the UNKNOWN property is marked as
 * inherited from a parent. Property validity is judged against the stored class.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

@ForComponent(
        classes = {VerticalSplitPanel.class, HorizontalSplitPanel.class},
        name = "split"
)
public class SplitPanelModel extends ComponentModel {
    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";

    public static final String ORIENTATION = "orientation";

    // VerticalSplitPanel or HorizontalSplitPanel; set by setComponentClass or fromXml and read by
    // getClassName, _toXml and isValid.
    private Class<? extends Component> componentClass;

    @Override
    public void setComponentClass(Class<? extends Component> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentTag) {
        XmlTag tag = super._toXml(parentTag);
        // Any class other than VerticalSplitPanel, including null, maps to horizontal.
        String orientation = componentClass == VerticalSplitPanel.class ? VERTICAL : HORIZONTAL;

        //If property orientation is presented in parent style
        PropertyValue property = getProperty(ComponentProperties.UNKNOWN);
        // The attribute is skipped only when an UNKNOWN property exists with state PARENT; if the
        // property is absent or in any other state, the orientation is written.
        if (property == null || property.getState() != InheritanceState.PARENT) {
            tag.setAttribute(ORIENTATION, orientation);
        }
        return tag;
    }

    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory factory) {
        String value = tag.getAttributeValue(ORIENTATION);
        // A missing, empty or vertical value gives a vertical panel; any other value, for example
        // horizontal or a misspelling, gives a horizontal one.
        componentClass = VERTICAL.equals(value) || StringUtil.isEmpty(value)
                ? VerticalSplitPanel.class
                : HorizontalSplitPanel.class;
        // The class is chosen first so it is already in place for isValid and getClassName while
        // the base load runs.
        super.fromXml(tag, factory);
    }

    @Override
    protected boolean isValid(ComponentProperty property) {
        // Replaces the base rule entirely: each property judges itself against the stored panel
        // class.
        return property.isValid(componentClass);
    }
}
