/*
 * Edits a text area's resizable direction as a strict choice among every ResizableDirection
 * constant. Reads and writes go through the text area's own accessors, and writes convert the
 * value through its string form before parsing. XML is written only when a Project bean exists and
 * BaseProjectVersions.platform_6_6_plus accepts its base projects group. Reading prefers the
 * "resizableDirection" attribute, then the legacy boolean "resizable" attribute, and otherwise
 * returns NONE.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class TextAreaResizableDirectionComponentProperty extends ComponentProperty {

    /**
     * Filled once in the constructor in the enum's declaration order, with each constant's
     * toString as its label; getOptions returns this same map.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public TextAreaResizableDirectionComponentProperty() {
        super("resizableDirection", Type.OBJECT, TextArea.ResizableDirection.NONE, TextArea.class);
        for (TextArea.ResizableDirection resizableDirection : TextArea.ResizableDirection.values()) {
            options.put(resizableDirection, resizableDirection.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof TextArea) {
            TextArea textArea = (TextArea) component;
            return textArea.getResizableDirection();
        }
        // Any other component type reads as null.
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null value is ignored, so the current direction is kept.
        if ((component instanceof TextArea) && (value != null)) {
            TextArea textArea = (TextArea) component;
            // Converting through toString lets one parse call handle both text and a value given
            // as an enum constant.
            TextArea.ResizableDirection resizableDirection = TextArea.ResizableDirection.parse(value.toString());
            textArea.setResizableDirection(resizableDirection);
        }
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Project project = app.getBeanOrNull(Project.class);
        // Without a Project bean, or when the version check fails, nothing at all is written for
        // this property.
        if ((project != null) && (BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup()))) {
            super._toXml(element, value, app);
            // Drops the legacy attribute so the element never carries both forms after a save.
            element.removeAttribute("resizable");
        }
    }

    @Override
    public TextArea.ResizableDirection fromXml(Element element) {
        String resizableDirection = element.getAttribute("resizableDirection");
        // getAttribute returns "" when the attribute is absent, which sends reading to the legacy
        // branch.
        if (StringUtils.isNotEmpty(resizableDirection)) {
            return TextArea.ResizableDirection.parse(resizableDirection);
        } else {
            String resizable = element.getAttribute("resizable");
            if (StringUtils.isNotEmpty(resizable)) {
                // Boolean.parseBoolean is true only for "true" in any case, so resizable="yes"
                // parses as false.
                return TextArea.ResizableDirection.parse(Boolean.parseBoolean(resizable));
            }
        }
        // Neither attribute is present, so the default direction applies.
        return TextArea.ResizableDirection.NONE;
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }
}
