/*
 * Reads and writes a component's height as a SizeValue for the designer. Besides the numeric size
 * and unit, the text the user typed is kept as "heightPresentationValue" user data on the
 * component so it can be shown again. Components inside a Panel always report undefined height and
 * are not offered the property. Classes marked HeightNotSupported are excluded. After a write, a
 * positive percentage height leads to checkExpandParent on the parent.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ComponentSizeUtils;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.SourceCodeEditorModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class HeightComponentProperty extends AbstractSizeComponentProperty {

    public static final String PROPERTY_NAME = "height";

    public HeightComponentProperty() {
        super(PROPERTY_NAME);
    }

    public HeightComponentProperty(Object defaultValue, Class... classes) {
        super(PROPERTY_NAME, defaultValue, classes);
    }

    @Override
    public void setInModel(ComponentModel model, Object value) {
        model.setProperty(this, value);
    }

    @Override
    public Object getValue(Component component) {

        // Inside a Panel the real height is ignored and the value is always undefined.
        if (component.getParent() instanceof Panel) {

            return SizeValue.SIZE_UNDEFINED;

        } else {

            SizeValue value = new SizeValue(component.getHeight(), component.getHeightUnits());

            // Only a String stored under the key is used as presentation text.
            Object presentationValue = FormHelper.getUserData(((AbstractComponent) component), "heightPresentationValue");
            if (presentationValue instanceof String) {
                value.setPresentationValue((String) presentationValue);
            }
            return value;
        }

    }

    @Override
    public void setValue(Component component, Object newValue) {
        if (newValue instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) newValue;
            // Blank presentation text clears the stored entry, so an old typed text can't reappear
            // next to a new size.
            if (StringUtils.isNotBlank(sizeValue.getPresentationValue())) {
                FormHelper.putUserData(((AbstractComponent) component), "heightPresentationValue", sizeValue.getPresentationValue());
            } else {
                FormHelper.removeUserData(((AbstractComponent) component), "heightPresentationValue");
            }
            component.setHeight(((SizeValue)newValue).getSize(), ((SizeValue)newValue).getSizeUnits());
        } else if (newValue instanceof String || newValue == null) {
            SizeValue value = ComponentSizeUtils.getValidSizeValue((String) newValue, Collections.emptyList());
            if (value == null) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage(Collections.emptyList()));
            } else {
                component.setHeight(value.getSize(), value.getSizeUnits());
                // A text write removes the user data stored under HEIGHT_PRESENTATION_VALUE.
                FormHelper.removeUserData(((AbstractComponent) component), HEIGHT_PRESENTATION_VALUE);
            }
        }

        // Runs after either kind of write and reads the height now on the component. For example,
        // 50% triggers checkExpandParent, while 0% or 200px does not.
        if (component.getHeight() > 0 && component.getHeightUnits() == Unit.PERCENTAGE) {
           checkExpandParent(component.getParent(), component, true);
        }
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component) && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Checks the class itself, so any subtype of HeightNotSupported is excluded before a
        // component exists.
        return super.isValid(componentClass) && !HeightNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public void toXml(XmlTag root, PropertyValue propertyValue, ComponentModel componentModel) {
        // For a SourceCodeEditorModel, specialCaseToXml is given 200px as a SizeValue instead of
        // the general path.
        if (componentModel instanceof SourceCodeEditorModel) {
            specialCaseToXml(root, propertyValue, new SizeValue("200px"));
        } else {
            super.toXml(root, propertyValue, componentModel);
        }
    }
}
