/*
 * Edits a field group's field list as a structured FieldsValue rather than a plain string. To edit
 * it, a FieldGroupFieldsEditor bean from the app is configured with the screen, component and
 * navigator. The value is read through the base getter helper, written by reflection, and saved as
 * field and column child elements.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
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
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        FieldGroupFieldsEditor editor = app.getBean(FieldGroupFieldsEditor.class);
        editor.setScreen(screen);
        editor.setComponent(component);
        editor.setCodeNavigator(codeNavigator);
        return editor;
    }

    @Override
    public FieldsValue getValue(Component component) {
        return (FieldsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // The setter is looked up with FieldsValue as its exact parameter type. A lookup or
            // invocation failure is rethrown as it is; for example, an InvocationTargetException
            // is not unwrapped.
            Method method = component.getClass().getMethod(getSetterName(), FieldsValue.class);
            method.invoke(component, value);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public FieldsValue fromXml(Element element) {
        if (element == null) {
            return null;
        }
        FieldsValue fieldsValue = new FieldsValue();
        fieldsValue.fromXml(element);
        return fieldsValue;
    }

    @Override
    public void _toXml(Element element, Object object, App app) {
        // Every child element is removed, not only field or column ones, before the value writes
        // its own children.
        List<Element> fieldChildren = DomUtil.getChildren(element);
        for (Element fieldChild : fieldChildren) {
            element.removeChild(fieldChild);
        }
        FieldsValue fieldsValue = (FieldsValue) object;
        fieldsValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("field", "column");
    }

    @Override
    public boolean isSameValues(Object object1, Object object2) {
        // A null first value counts as equal only to a null second value; otherwise the comparison
        // is delegated to FieldsValue.isEqual.
        if (object1 != null) {
            return ((FieldsValue) object1).isEqual((ValueModel) object2);
        }
        return object2 == null;
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at run time, so nothing is checked. The call site infers T as an
        // unchecked type, so the throws clause forces nothing on callers. The RuntimeException
        // return type lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
