/*
 * Handles the "validator" property, which is stored as a nested validator child element and edited
 * through a ValidatorPropertyEditor. Values are ValidatorValue objects that are read from and
 * written to the component by reflection, using the property's getter and setter names. isValid
 * excludes any type assignable to ValidatorUnsupported.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.ValueBinding;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.ValidatorUnsupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorPropertyEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class ValidatorComponentProperty extends ObjectComponentProperty {

    public static final String TAG = "validator";

    public ValidatorComponentProperty(Class<?> type) {
        super(TAG, null, type);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, ValueBinding valueBinding) {
        return new ValidatorPropertyEditor(app);
    }

    @Override
    public ValidatorValue fromXml(Element root) {
        // A null root and a root without a validator child both give null.
        if (root != null) {
            Element element = DomUtil.getChild(root, TAG);
            if (element != null) {
                ValidatorValue value = new ValidatorValue();
                value.fromXml(element);
                return value;
            }
        }
        return null;
    }

    @Override
    public ValidatorValue getValue(Component component) {
        return (ValidatorValue) invokeGetter(this, component);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // The setter is looked up by name with a single ValidatorValue parameter. A component
        // without it throws NoSuchMethodException, which @SneakyThrows passes on unchecked and
        // undeclared.
        component.getClass().getMethod(getSetterName(), ValidatorValue.class).invoke(component, value);
    }

    @Override
    protected void _toXml(Element element, Object model, App app) {
        // Every existing validator child is removed before toXml writes the new value, so earlier
        // validator elements don't remain beside it.
        List<Element> children = DomUtil.getChildren(element, TAG);
        for (Element child : children) {
            element.removeChild(child);
        }

        ValidatorValue validatorValue = (ValidatorValue) model;
        validatorValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }

    @Override
    public boolean isValid(Class type) {
        // The superclass check must pass and the type must not implement or extend
        // ValidatorUnsupported.
        return super.isValid(type) && !ValidatorUnsupported.class.isAssignableFrom(type);
    }
}
