/*
 * Defines the strict "scaleMode" object property of Image components, with default NONE and
 * options from every Image.ScaleMode constant. getValue and setValue go directly to the Image,
 * fromXml parses the attribute, and getOptions hides COVER unless the project's platform is 7.2 or
 * later.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class ImageScaleModeComponentProperty extends ComponentProperty {
    /**
     * Holds every ScaleMode constant in declaration order; it is built once and never changed,
     * because getOptions works on a copy.
     */
    private Set<Object> allOptions;

    public ImageScaleModeComponentProperty() {
        super("scaleMode", ComponentProperty.Type.OBJECT, Image.ScaleMode.NONE, Image.class);
        allOptions = StreamEx.of(Image.ScaleMode.values())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof Image) {
            return ((Image) component).getScaleMode();
        }
        // Components that aren't an Image report null.
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value is ignored. Any other value goes through its string form into
        // ScaleMode.parse, so enum values and strings are handled the same way.
        if (component instanceof Image && value != null) {
            ((Image) component).setScaleMode(Image.ScaleMode.parse(value.toString()));
        }
    }

    @Override
    public Image.ScaleMode fromXml(XmlTag component) {
        return Image.ScaleMode.parse(component.getAttributeValue(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Copies the full set so that removing COVER for older platforms doesn't change it for
        // later calls.
        Set<Object> options = new LinkedHashSet<>(allOptions);
        if (!PlatformVersion.platform_7_2_plus(screen.getProject())) {
            options.remove(Image.ScaleMode.COVER);
        }
        return options;
    }
}
