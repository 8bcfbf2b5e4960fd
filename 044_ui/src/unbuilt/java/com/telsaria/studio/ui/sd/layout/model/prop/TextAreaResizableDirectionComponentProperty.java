/*
 * Edits the directions in which a text area may be resized, as an object property with a strict
 * list of every ResizableDirection constant. fromXml uses the resizableDirection attribute first,
 * then the boolean resizable attribute, and otherwise gives NONE. _toXml writes through the base
 * class and then deletes resizable, so a saved tag keeps only the newer attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TextAreaResizableDirectionComponentProperty extends ComponentProperty {

    /**
     * Filled once in the constructor and returned as it is by getOptions.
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

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // The value is turned into text and parsed. A null value or any other component type
        // leaves the component unchanged.
        if (component instanceof TextArea && value != null) {
            TextArea textArea = (TextArea) component;
            textArea.setResizableDirection(TextArea.ResizableDirection.parse(value.toString()));
        }
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        super._toXml(tag, value);

        // The base write runs first. Deleting resizable afterwards stops the two attributes from
        // disagreeing later.
        XmlAttribute resizable = tag.getAttribute("resizable");
        if (resizable != null) {
            resizable.delete();
        }
    }

    @Override
    public TextArea.ResizableDirection fromXml(XmlTag tag) {
        String resizableDirection = tag.getAttributeValue("resizableDirection");
        if (StringUtils.isNotEmpty(resizableDirection)) {
            return TextArea.ResizableDirection.parse(resizableDirection);
        }

        String resizable = tag.getAttributeValue("resizable");
        if (StringUtils.isNotEmpty(resizable)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
            // such as "yes", goes through parse(false).
            return TextArea.ResizableDirection.parse(Boolean.parseBoolean(resizable));
        }

        return TextArea.ResizableDirection.NONE;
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
