/*
 * Connects the fields of a FieldGroup on the design canvas with its XML tag and with the editor
 * that UiDesignerAdapter builds for the screen's project. fromXml turns a tag into a FieldsValue,
 * and _toXml clears the tag's children before the value writes itself back into it. On the
 * component side the value moves by reflection: getValue goes through invokeGetter, and setValue
 * calls the setter named by getSetterName.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FieldGroupFieldsComponentProperty extends InfoBarObjectComponentProperty {

    public FieldGroupFieldsComponentProperty() {
        super("fields", null, FieldGroup.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen xmlScreen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(xmlScreen.getProject())
                .createFieldGroupEditor(component, xmlScreen, codeNavigator);
    }

    @Override
    public FieldsValue getValue(Component component) {
        // The cast expects the getter to return a FieldsValue; any other type fails with a
        // ClassCastException.
        return (FieldsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod finds only a public setter whose single parameter type is exactly FieldsValue;
        // reflection failures surface as the declared checked exceptions.
        component.getClass().getMethod(getSetterName(), FieldsValue.class)
                .invoke(component, value);
    }

    @Override
    public FieldsValue fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }
        FieldsValue fieldsValue = new FieldsValue();
        fieldsValue.fromXml(tag);
        return fieldsValue;
    }

    @Override
    public void _toXml(XmlTag tag, Object value) {
        // Every child tag is deleted, not only field and column ones, so afterwards the tag holds
        // only what the value writes next.
        for (XmlTag subTag : tag.getSubTags()) {
            subTag.delete();
        }
        FieldsValue fieldsValue = (FieldsValue) value;
        fieldsValue.toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("field", "column");
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        return "img/canvas/quick-action-f.svg";
    }

    @Override
    public boolean isSameValues(Object old, Object current) {
        // A null old value matches only a null current one; otherwise FieldsValue.isEqual decides,
        // with current cast to ValueModel.
        if (old != null) {
            return ((FieldsValue) old).isEqual(((ValueModel) current));
        }
        return current == null;
    }
}
