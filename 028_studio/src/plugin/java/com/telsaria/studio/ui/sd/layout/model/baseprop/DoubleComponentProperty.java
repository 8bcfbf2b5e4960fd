/*
 * Maps a double property: a get-prefixed getter, a primitive double setter, and an XML attribute
 * converted by the base.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

public class DoubleComponentProperty extends ComponentProperty {

    public DoubleComponentProperty(String name, @Nullable Object defaultValue, Class<?>... validBaseClass) {
        super(name, Type.DOUBLE, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
        Object ret = invokeGetter(this, component);
        if (ret instanceof Double) {
            return ret;
        }

        // A missing getter, or one that does not return a Double, shows as Double 0.0.
        return 0d;
    }

    @Override
    public Double fromXml(XmlTag xmlTag) {
        String value = super.fromXml(xmlTag);

        // The base unescapes first. A missing or empty attribute reads as 0, not null, and
        // non-numeric text throws NumberFormatException.
        return value == null ? 0 : Double.parseDouble(value);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        invokeSetter(component, double.class, () -> Double.parseDouble(value.toString()));
    }
}
