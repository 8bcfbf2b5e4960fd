/*
 * Model shared by vertical and horizontal group boxes, both written as the groupBox tag, with the
 * orientation attribute telling them apart. fromXml picks HorizontalGroupBox when orientation is
 * "horizontal" and otherwise GroupBox, which gets a 100% width when none is given. _toXml writes
 * orientation back only for the horizontal class. castTo drops an unknown-property entry holding
 * that orientation from the converted model.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {GroupBox.class, HorizontalGroupBox.class}, name = "groupBox")
public class GroupBoxModel extends ComponentModel {

    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";

    // Stays null until setComponentClass or fromXml assigns it; getClassName and castTo
    // dereference it.
    private Class<?> componentClass;

    @Override
    public Class<?> getComponentClass() {
        return componentClass;
    }

    @Override
    public void setComponentClass(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentXml) {
        XmlTag xml = super._toXml(parentXml);
        // No orientation attribute is written for GroupBox, because any value other than
        // horizontal reads back as vertical.
        if (componentClass == HorizontalGroupBox.class)
            xml.setAttribute(ORIENTATION, HORIZONTAL);
        return xml;
    }

    @Override
    public void fromXml(XmlTag xml, ComponentModelFactory factory, Set<String> gids) {
        super.fromXml(xml, factory, gids);
        // Any other value, including a missing attribute, selects GroupBox.
        if (HORIZONTAL.equals(xml.getAttributeValue(ORIENTATION))) {
            componentClass = HorizontalGroupBox.class;
        } else {
            componentClass = GroupBox.class;
            // Only vertical boxes get the default width; a horizontal box keeps whatever width was
            // read.
            if (Strings.emptyToNull(xml.getAttributeValue("width")) == null)
                GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }

    @Override
    public ComponentModel castTo(Class<? extends ComponentModel> componentModelClass) {
        ComponentModel model = super.castTo(componentModelClass);
        // This checks this model's class, not the class of the converted model.
        if (componentClass.equals(HorizontalGroupBox.class)) {
            ComponentProperty prop = null;
            for (Map.Entry<ComponentProperty, PropertyValue> entry : model.properties.entrySet()) {
                // The match is an unknown-property value equal to exactly
                // "orientation=horizontal", built from the two constants. Only the first match is
                // removed, and the removal happens after the loop, so the map is not changed while
                // it is being iterated.
                if (entry.getKey() instanceof UnknownComponentProperty && entry.getValue().getValue().equals(String.format("%s=%s", ORIENTATION, HORIZONTAL))) {
                    prop = entry.getKey();
                    break;
                }
            }
            if (prop != null)
                model.properties.remove(prop);
        }
        return model;
    }
}
