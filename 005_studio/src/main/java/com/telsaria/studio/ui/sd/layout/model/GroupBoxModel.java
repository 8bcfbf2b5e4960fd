/*
 * Models vertical and horizontal group boxes with one model class, keeping the concrete component
 * class in a field. Reading picks HorizontalGroupBox when the orientation attribute is exactly
 * "horizontal" and GroupBox otherwise. A vertical box that has no width attribute gets the
 * full-size width default. Writing reuses the base XML and adds orientation="horizontal" back only
 * for the horizontal class. castTo removes from the cast result the unknown property whose value
 * is the orientation=horizontal pair.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = {com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox.class, HorizontalGroupBox.class}, name = "groupBox")
public class GroupBoxModel extends ComponentModel {

    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";

    // This is null until setComponentClass or fromXml sets it, and getClassName throws
    // NullPointerException while it is null.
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

    @Override
    protected Element _toXml(Element parentEl, App app) {
        Element element = super._toXml(parentEl, app);
        // A vertical box writes no orientation attribute, and reading defaults a box without one
        // back to GroupBox, so the round trip keeps the class.
        if (componentClass == HorizontalGroupBox.class) {
            element.setAttribute(ORIENTATION, HORIZONTAL);
        }
        return element;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);
        // DOM getAttribute returns an empty string for a missing attribute, so any value other
        // than exactly "horizontal" yields a vertical box.
        String orientation = element.getAttribute(ORIENTATION);
        if (HORIZONTAL.equals(orientation)) {
            componentClass = HorizontalGroupBox.class;
        } else {
            componentClass = GroupBox.class;
            // emptyToNull treats width="" as missing. The default is applied only to vertical
            // boxes, so a horizontal box keeps whatever width the base parse set.
            String widthStr = Strings.emptyToNull(element.getAttribute("width"));
            if (widthStr == null) {
                GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
            }
        }
    }

    @Override
    public ComponentModel castTo(Class<? extends ComponentModel> modelClass) {
        ComponentModel cm = super.castTo(modelClass);
        if (componentClass.equals(HorizontalGroupBox.class)) {
            // drop the orientation attribute kept as an unknown property
            ComponentProperty key = null;
            // The loop only records the key and removes it after iterating, because removing from
            // the map during the entrySet loop would throw ConcurrentModificationException. Only
            // the first matching entry is removed.
            for (Map.Entry<ComponentProperty, PropertyValue> entry : cm.properties.entrySet()) {
                if (entry.getKey() instanceof UnknownComponentProperty) {
                    if (entry.getValue().getValue().equals(String.format("%s=%s", ORIENTATION, HORIZONTAL))) {
                        key = entry.getKey();
                        break;
                    }
                }
            }
            if (key != null) {
                cm.properties.remove(key);
            }
            return cm;
        } else {
            return cm;
        }
    }
}
