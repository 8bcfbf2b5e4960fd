/*
 * Edits a component's validator as a ValidatorValue held in a validator child tag, and edits it
 * with a dedicated editor created for the screen's project. Reading builds a ValidatorValue from
 * the first validator child. Writing removes every existing validator child and then lets the
 * value write itself back. The value is read from and set on the live component through reflection
 * on its getter and setter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.ValidatorUnsupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ValidatorPropertyEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

public class ValidatorComponentProperty extends ObjectComponentProperty {
    public static final String TAG = "validator";

    public ValidatorComponentProperty(Class<?> componentClass) {
        super("validator", null, componentClass);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component owner, Screen screen, CodeNavigator codeNavigator) {
        return new ValidatorPropertyEditor(screen.getProject());
    }

    @Override
    public ValidatorValue fromXml(XmlTag rootElement) {
        // Null comes back both for a null root and for a root with no validator child.
        if (rootElement != null) {
            XmlTag tag = rootElement.findFirstSubTag(TAG);
            if (tag != null) {
                ValidatorValue validatorValue = new ValidatorValue();
                validatorValue.fromXml(tag);
                return validatorValue;
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public ValidatorValue getValue(Component component) {
        return (ValidatorValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // The setter is looked up with a ValidatorValue parameter. Reflection failures are
            // rethrown as they are, including the InvocationTargetException that wraps an
            // exception thrown by the setter.
            component.getClass().getMethod(getSetterName(), ValidatorValue.class).invoke(component, value);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Deleting all existing validator children first keeps repeated writes from piling up
        // validator tags.
        XmlTag[] validators = xmlTag.findSubTags(TAG);
        for (XmlTag validator : validators) {
            validator.delete();
        }
        ValidatorValue data = (ValidatorValue) value;
        data.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(new String[]{TAG});
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Component classes marked ValidatorUnsupported are excluded even when the parent check
        // accepts them.
        return super.isValid(componentClass) && !ValidatorUnsupported.class.isAssignableFrom(componentClass);
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
