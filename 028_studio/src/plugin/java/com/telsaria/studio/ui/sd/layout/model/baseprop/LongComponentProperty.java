/*
 * Maps a long property between a get-prefixed getter, a primitive long setter and an escaped XML
 * attribute handled by the base.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import lombok.SneakyThrows;

public class LongComponentProperty extends ComponentProperty {

    public LongComponentProperty(String name, Object defaultValue, Class... validBaseClass) {
        super(name, Type.LONG, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
        Object ret = invokeGetter(this, component);
        if (ret instanceof Long) {
            return ret;
        }

        // A missing getter or a non-Long result falls back to 0.
        return 0;
    }

    @Override
    public Long fromXml(XmlTag xmlTag) {
        String value = super.fromXml(xmlTag);

        // Missing or empty attributes read as null; non-numeric text throws NumberFormatException.
        return value == null ? null : Long.parseLong(value);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        invokeSetter(component, long.class, () -> Long.parseLong(value.toString()));
    }
}
