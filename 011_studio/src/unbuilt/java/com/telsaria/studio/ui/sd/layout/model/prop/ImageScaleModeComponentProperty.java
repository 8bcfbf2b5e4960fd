/*
 * Exposes an Image's scale mode, kept in the "scaleMode" attribute, as a strict choice among all
 * Image.ScaleMode constants. The option map is built once in the constructor and shared by every
 * getOptions call. Both setValue and fromXml turn text into a constant through ScaleMode.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ImageScaleModeComponentProperty extends ComponentProperty {

    private Map<Object, String> options;

    public ImageScaleModeComponentProperty() {
        // An OBJECT-typed property with NONE as its default.
        super("scaleMode", Type.OBJECT, Image.ScaleMode.NONE, Image.class);

        // Keys are the enum constants and labels are their toString text, kept in declaration
        // order by the LinkedHashMap.
        options = new LinkedHashMap<>();
        for (Image.ScaleMode scaleMode : Image.ScaleMode.values()) {
            options.put(scaleMode, scaleMode.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof Image)
            return ((Image) component).getScaleMode();
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // Non-Image components and null values are ignored, leaving the current mode. Any other
        // value is turned into text with toString and passed to parse.
        if (component instanceof Image && value != null)
            ((Image) component).setScaleMode(Image.ScaleMode.parse(value.toString()));
    }

    @Override
    public Image.ScaleMode fromXml(Element owner) {
        // DOM getAttribute returns an empty string rather than null when the attribute is absent,
        // and that string goes to parse unchanged.
        return Image.ScaleMode.parse(owner.getAttribute(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }
}
