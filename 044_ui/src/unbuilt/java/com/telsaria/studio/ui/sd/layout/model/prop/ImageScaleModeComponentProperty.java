/*
 * Exposes an image's scale mode as a strict choice among the ScaleMode constants, defaulting to
 * NONE. The option map is built once in the constructor, in enum declaration order, and maps each
 * constant to its toString label. Values set from the editor and values read from XML both go
 * through ScaleMode.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageScaleModeComponentProperty extends ComponentProperty<Image.ScaleMode> {
    /**
     * Filled once per instance, and the same map is returned on every getOptions call.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public ImageScaleModeComponentProperty() {
        super("scaleMode", Type.OBJECT, Image.ScaleMode.NONE, Image.class);

        for (Image.ScaleMode mode : Image.ScaleMode.values()) {
            options.put(mode, mode.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof Image)
            return ((Image)component).getScaleMode();

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value and a non-image component are both ignored. Otherwise the value is turned
        // into text and parsed back into a ScaleMode.
        if (component instanceof Image && value != null)
            ((Image)component).setScaleMode(Image.ScaleMode.parse(value.toString()));
    }

    @Override
    public Image.ScaleMode fromXml(XmlTag component) {
        // The attribute is read under the property name "scaleMode"; when it is absent, null is
        // passed to parse.
        return Image.ScaleMode.parse(component.getAttributeValue(getProperty()));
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
