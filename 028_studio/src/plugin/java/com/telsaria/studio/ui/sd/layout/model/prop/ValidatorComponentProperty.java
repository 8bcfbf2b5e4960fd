/*
 * Handles a component's single "validator" child element, parsing it into a ValidatorValue and
 * writing it back. Editing goes through a handler obtained from UiDesignerAdapter, and the info
 * bar action is offered only when the project's platform is not 7.1 or later. Writing first
 * deletes every existing validator child, so exactly the new one remains. Components implementing
 * ValidatorUnsupported do not get this property.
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
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ValidatorComponentProperty extends InfoBarObjectComponentProperty {
    public final static String TAG = "validator";

    public ValidatorComponentProperty(Class<?> componentType) {
        super("validator", null, componentType);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The screen must be non-null, since its project selects the adapter instance.
        return UiDesignerAdapter.getInstance(screen.getProject()).createValidatorPropertyEditor();
    }

    @Override
    public ValidatorValue fromXml(XmlTag tag) {
        if (tag != null) {
            // Only the first validator child is read, though writing removes all of them.
            XmlTag validatorTag = tag.findFirstSubTag(TAG);
            if (validatorTag != null) {
                ValidatorValue validatorValue = new ValidatorValue();
                validatorValue.fromXml(validatorTag);
                return validatorValue;
            }
        }
        return null;
    }

    @Override
    public ValidatorValue getValue(Component component) {
        // Reflective getter; it must return a ValidatorValue or null, or the cast fails.
        return (ValidatorValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The setter must accept exactly ValidatorValue; reflection exceptions are declared, not
        // wrapped.
        Method setter = component.getClass().getMethod(getSetterName(), ValidatorValue.class);
        setter.invoke(component, value);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Old validator children are removed first; otherwise each save would add another one
        // beside them.
        XmlTag[] validators = tag.findSubTags(TAG);
        for (XmlTag v : validators) {
            v.delete();
        }
        ((ValidatorValue) value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }

    @Override
    public boolean isValid(Class componentType) {
        // Both the parent's component check and the absence of ValidatorUnsupported are required.
        return super.isValid(componentType) && !ValidatorUnsupported.class.isAssignableFrom(componentType);
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        return "img/canvas/quick-action-v.svg";
    }

    @Override
    public boolean isEnabledInfoBarAction(Component component, Project project) {
        // This is the reverse of the version check in ValidatorsComponentProperty, so for a given
        // project only one of the two validator actions is enabled.
        return super.isEnabledInfoBarAction(component, project) && !PlatformVersion.platform_7_1_plus(project);
    }
}
