/*
 * Edits the "fields" object property of a field group. createHandler supplies a configured editor.
 * getValue and setValue move a FieldsValue between the property and the component. fromXml and
 * _toXml convert that value to and from the "field" and "column" child elements of the component's
 * XML element, and isSameValues compares two values.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FieldGroupFieldsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FieldGroupFieldsComponentProperty extends ObjectComponentProperty {

    public FieldGroupFieldsComponentProperty() {
        super("fields", null, FieldGroup.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, NavigationListener listener) {
        // The editor instance comes from the app and gets the screen, component and navigation
        // listener before it is returned.
        FieldGroupFieldsEditor editor = app.getInstance(FieldGroupFieldsEditor.class);
        editor.setScreen(screen);
        editor.setComponent(c);
        editor.setCodeNavigator(listener);
        return editor;
    }

    @Override
    public FieldsValue getValue(Component component) {
        // Reads through the inherited getter lookup and casts the result, so a getter returning
        // another type fails with ClassCastException.
        return (FieldsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // The setter is found by exact parameter type FieldsValue. Any failure is rethrown
            // unchanged, including exceptions from the setter, which reach the caller wrapped in
            // InvocationTargetException.
            Method method = component.getClass().getMethod(getSetterName(), FieldsValue.class);
            method.invoke(component, value);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public FieldsValue fromXml(Element xmlEl) {
        // A missing element means no value, not an empty FieldsValue.
        if (xmlEl == null)
            return null;

        FieldsValue value = new FieldsValue();
        value.fromXml(xmlEl);
        return value;
    }

    @Override
    public void _toXml(Element xmlEl, Object value, App app) {
        // Every child element is removed before writing, so the element holds only what
        // FieldsValue writes.
        for (Element child : DomUtil.getChildren(xmlEl)) {
            xmlEl.removeChild(child);
        }
        ((FieldsValue) value).toXml(xmlEl, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // These are the tags that toXml writes under the component element.
        return Arrays.asList("field", "column");
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Two nulls count as equal, and otherwise the comparison is left to FieldsValue.isEqual.
        if (value1 != null)
            return ((FieldsValue) value1).isEqual((ValueModel) value2);
        else
            return value2 == null;
    }

    // rethrows the given throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so checked exceptions pass through undeclared; the
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
