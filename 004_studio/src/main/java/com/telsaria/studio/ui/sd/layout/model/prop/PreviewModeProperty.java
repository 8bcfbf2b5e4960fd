/*
 * Maps a boolean "previewMode" property, false by default, onto the preview-mode flag of a Layout.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.vaadin.ui.Component;

import org.w3c.dom.Element;

public class PreviewModeProperty extends ComponentProperty {

    public PreviewModeProperty() {
        super("previewMode", Type.BOOLEAN, false, Layout.class);
    }

    @Override
    public Object getValue(Component component) {
        // Any component that is not a Layout reads as false, which matches the default.
        if (component instanceof Layout) {
            return ((Layout) component).isPreviewMode();
        }
        return false;
    }

    @Override
    public void setValue(Component component, Object value) {
        // Components that are not Layouts are ignored without error, and so are values that are
        // not Booleans, including null; a string such as "true" therefore leaves the mode
        // unchanged.
        if (component instanceof Layout && value instanceof Boolean) {
            ((Layout) component).setPreviewMode((Boolean) value);
        }
    }

    @Override
    public void toXml(Element element, PropertyValue value, ComponentModel component, App app) {
    }

    @Override
    public <T> T fromXml(Element element) {
        return null;
    }
}
