/*
 * Edits a component's validator, held as a validator child tag, through a ValidatorValue object
 * and an editor from the project's UiDesignerAdapter. fromXml parses the first validator child
 * into a ValidatorValue. _toXml deletes every existing validator child before the value writes
 * itself to the tag. Getter and setter calls on the component go through reflection, and the
 * property also supplies an info bar icon and action.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.ValidatorUnsupported;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ValidatorComponentProperty extends InfoBarObjectComponentProperty {

    public static final String TAG = "validator";

    public ValidatorComponentProperty(Class<?> component) {
        super(TAG, null, component);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen model, CodeNavigator navigator) {
        UiDesignerAdapter adapter = UiDesignerAdapter.getInstance(model.getProject());
        return adapter.createValidatorPropertyEditor();
    }

    @Override
    public ValidatorValue fromXml(XmlTag root) {
        // A null root and a root without a validator child both give null. Only the first child is
        // read, even if several exist.
        if (root != null) {
            XmlTag validatorTag = root.findFirstSubTag(TAG);
            if (validatorTag != null) {
                ValidatorValue validatorValue = new ValidatorValue();
                validatorValue.fromXml(validatorTag);
                return validatorValue;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public ValidatorValue getValue(Component component) {
        // The getter's result is cast, so it must be a ValidatorValue or null.
        return (ValidatorValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object newValue) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // The setter must accept ValidatorValue. newValue is passed without conversion, so a value
        // of any other type fails at invoke.
        Method setter = component.getClass().getMethod(getSetterName(), ValidatorValue.class);
        setter.invoke(component, newValue);
    }

    @Override
    protected void _toXml(XmlTag root, Object newValue) {
        //remove existing validator tags
        XmlTag[] obsoleteTags = root.findSubTags(TAG);
        // All validator children are deleted, not only the first one that fromXml reads, before
        // the new value is written to root.
        for (XmlTag obsoleteTag : obsoleteTags) {
            obsoleteTag.delete();
        }

        ((ValidatorValue) newValue).toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Components implementing ValidatorUnsupported are excluded even when the base class
        // accepts them.
        return super.isValid(componentClass) && !ValidatorUnsupported.class.isAssignableFrom(componentClass);
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        return "img/canvas/quick-action-v.svg";
    }

    @Override
    public boolean isEnabledInfoBarAction(Component component, Project project) {
        // On top of the base checks, the action is disabled when PlatformVersion.platform_7_1_plus
        // is true for the project.
        return super.isEnabledInfoBarAction(component, project)  && !PlatformVersion.platform_7_1_plus(project);
    }
}
