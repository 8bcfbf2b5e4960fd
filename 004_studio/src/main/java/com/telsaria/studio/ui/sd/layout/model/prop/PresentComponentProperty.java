/*
 * Exposes a component's width and height together as one string property named "present", offered
 * for Layout components. getValue packs both sizes with their units into a single string through
 * PresetSizeField, and setValue parses such a string back into a pair and applies the width first,
 * then the height.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

import org.w3c.dom.Element;

public class PresentComponentProperty extends ComponentProperty {

    public PresentComponentProperty() {
        super("present", Type.STRING, "DEFAULT (100% x 100%)", Layout.class);
    }

    @Override
    public Object getValue(Component component) {
        // Size and unit are read as a pair for each axis, so the resulting string carries both the
        // number and its unit.
        SizeValue width = new SizeValue(component.getWidth(), component.getWidthUnits());
        SizeValue height = new SizeValue(component.getHeight(), component.getHeightUnits());

        return PresetSizeField.convertToStringValue(width, height);
    }

    @Override
    public void setValue(Component component, Object value) {
        // The value must be a String or the cast throws; the pair's first element becomes the
        // width and its second the height.
        Pair<SizeValue, SizeValue> key = PresetSizeField.convertToSizeValue((String) value);
        component.setWidth(key.first.getSize(), key.first.getSizeUnits());
        component.setHeight(key.second.getSize(), key.second.getSizeUnits());
    }

    @Override
    public void toXml(Element element, PropertyValue value, ComponentModel component, App app) {

    }

    @Override
    public <T> T fromXml(Element element) {
        return null;
    }
}
