/*
 * Defines the "fields" object property of FieldGroup components. The value is a FieldsValue parsed
 * from the fieldgroup tag and written back as child elements. A FieldGroupFieldsEditor edits it.
 * The value is read and set by reflection. Two values count as the same when FieldsValue.isEqual
 * says so.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FieldGroupFieldsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class FieldGroupFieldsComponentProperty extends ObjectComponentProperty {
    public FieldGroupFieldsComponentProperty() {
        super("fields", null, FieldGroup.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        FieldGroupFieldsEditor fieldGroupFieldsEditor = new FieldGroupFieldsEditor(screen.getProject());
        fieldGroupFieldsEditor.setScreen(screen);
        fieldGroupFieldsEditor.setComponent(component);
        // This editor also gets the code navigator, along with the project, screen and component.
        fieldGroupFieldsEditor.setCodeNavigator(codeNavigator);
        return fieldGroupFieldsEditor;
    }

    @Override
    public FieldsValue getValue(Component component) {
        // The getter's result is cast to FieldsValue, so any other type throws ClassCastException.
        return (FieldsValue) invokeGetter(this, component);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // The setter must take exactly FieldsValue; a missing method escapes unchecked through
        // SneakyThrows.
        Method setterMethod = component.getClass().getMethod(getSetterName(), FieldsValue.class);
        setterMethod.invoke(component, value);
    }

    @Override
    public FieldsValue fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }

        FieldsValue fieldsValue = new FieldsValue();
        // Parses the fieldgroup tag itself, so FieldsValue reads its field and column children
        // directly.
        fieldsValue.fromXml(tag);
        return fieldsValue;
    }

    @Override
    public void _toXml(XmlTag tag, Object value) {
        // Every child tag is deleted, not only field and column, so any other nested element is
        // gone before FieldsValue writes the new content.
        XmlTag[] subTags = tag.getSubTags();
        for (XmlTag subTag : subTags) {
            subTag.delete();
        }
        FieldsValue fieldsValue = (FieldsValue) value;
        fieldsValue.toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        // Names the child tags this property writes.
        return Arrays.asList("field", "column");
    }

    @Override
    public boolean isSameValues(Object oldValue, Object newValue) {
        // A null old value matches only a null new value; otherwise the new value is cast to
        // ValueModel and compared with FieldsValue.isEqual.
        if (oldValue != null) {
            return ((FieldsValue) oldValue).isEqual((ValueModel) newValue);
        }
        return newValue == null;
    }
}
