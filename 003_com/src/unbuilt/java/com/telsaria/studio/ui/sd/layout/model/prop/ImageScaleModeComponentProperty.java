/*
 * Exposes an Image's scale mode as a strict choice among all ScaleMode constants. The mode is read
 * from and written to the component, and parsed from the layout XML attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image.ScaleMode;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ImageScaleModeComponentProperty extends ComponentProperty {
    /**
     * Filled once per instance in the constructor, in enum declaration order; keys are the
     * constants and labels are their toString text.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public ImageScaleModeComponentProperty() {
        super("scaleMode", Type.OBJECT, ScaleMode.NONE, Image.class);
        for (ScaleMode scaleMode : Image.ScaleMode.values())
            options.put(scaleMode, scaleMode.toString());
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof Image) {
            return ((Image)component).getScaleMode();
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // Null values and non-Image components are ignored, leaving the current mode; any other
        // value goes through its text form to ScaleMode.parse.
        if (component instanceof Image && value != null) {
            ((Image)component).setScaleMode(ScaleMode.parse(value.toString()));
        }
    }

    @Override
    public ScaleMode fromXml(Element element) {
        // Reads the attribute named by getProperty(), here "scaleMode"; DOM returns an empty
        // string when the attribute is absent.
        return ScaleMode.parse(element.getAttribute(getProperty()));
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
