/*
 * Edits a component's validator as a ValidatorValue kept in a validator child element, with
 * ValidatorPropertyEditor as the handler. fromXml builds a ValidatorValue from that child.
 * getValue and setValue go through the component's getter and through a setter found by reflection
 * with a ValidatorValue parameter. _toXml clears old validator children before the value writes
 * itself. Components marked ValidatorUnsupported are excluded.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.ValidatorUnsupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorPropertyEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class ValidatorComponentProperty extends ObjectComponentProperty {
    public static final String TAG = "validator";

    public ValidatorComponentProperty(Class<?> validBaseClass) {
        super(TAG, null, validBaseClass);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        return new ValidatorPropertyEditor(app);
    }

    @Override
    public ValidatorValue fromXml(Element element) {
        // A null element and a missing validator child both give null, meaning no validator.
        if (element != null) {
            Element validatorEl = DomUtil.getChild(element, TAG);
            if (validatorEl != null) {
                ValidatorValue value = new ValidatorValue();
                value.fromXml(validatorEl);
                return value;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public ValidatorValue getValue(Component component) {
        return (ValidatorValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod matches only a public method whose parameter type is exactly ValidatorValue.
        Method setter = component.getClass().getMethod(getSetterName(), ValidatorValue.class);
        setter.invoke(component, value);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // All existing validator children are removed first, so repeated saves replace the
        // validator instead of adding another one. The value's own toXml then writes into the
        // component element.
        for (Element el : DomUtil.getChildren(element, TAG)) {
            element.removeChild(el);
        }
        ValidatorValue validatorValue = (ValidatorValue) value;
        validatorValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !ValidatorUnsupported.class.isAssignableFrom(componentClass);
    }
}
