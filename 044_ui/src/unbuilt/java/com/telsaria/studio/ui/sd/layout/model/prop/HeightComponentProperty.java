/*
 * Handles a component's height. It reads the size and unit from the component together with an
 * optional presentation text kept in the component's user data. Writing stores or clears that
 * text, applies the height, and for a positive percentage height calls checkExpandParent on the
 * parent. Children of a Panel report an undefined height and are not valid targets, and classes
 * marked HeightNotSupported are excluded. A SourceCodeEditorModel is written through
 * specialCaseToXml.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.SourceCodeEditorModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import org.apache.commons.lang.StringUtils;

public class HeightComponentProperty extends AbstractSizeComponentProperty {
    public static final String PROPERTY_NAME = "height";

    public HeightComponentProperty() {
        super(PROPERTY_NAME);
    }

    @Override
    public void setInModel(ComponentModel componentModel, Object value) {
        // The value is stored on the model unchanged through setProperty.
        componentModel.setProperty(this, value);
    }

    @Override
    public Object getValue(Component component) {
        // A child of a Panel always reports SIZE_UNDEFINED, whatever height it actually has.
        if (component.getParent() instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        }
        SizeValue sizeValue = new SizeValue(component.getHeight(), component.getHeightUnits());
        // The presentation text is kept under the "heightPresentationValue" key and is applied
        // only when it is a String.
        Object presentValue = FormHelper.getUserData((AbstractComponent) component, "heightPresentationValue");
        if (presentValue instanceof String) {
            sizeValue.setPresentationValue((String) presentValue);
        }
        return sizeValue;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) value;
            // A non-blank presentation text is stored; otherwise the key is removed, so no earlier
            // text is left behind.
            if (StringUtils.isNotBlank(sizeValue.getPresentationValue())) {
                FormHelper.putUserData((AbstractComponent) component, "heightPresentationValue", sizeValue.getPresentationValue());
            } else
            {
                FormHelper.removeUserData((AbstractComponent) component, "heightPresentationValue");
            }
            component.setHeight(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        }
        else if (value instanceof String || value == null) {
            // A String or null value is handed to the component's string setter, and the
            // presentation text is then removed. A value of any other type changes nothing, but
            // the percentage check below still runs on the current height.
            component.setHeight((String) value);
            FormHelper.removeUserData((AbstractComponent) component, HEIGHT_PRESENTATION_VALUE);
        }

        //if we set height in percents - propagate analog of 'expand' property to parent
        if (component.getHeight() > 0 && component.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            // For example, "100%" gives height 100 with unit PERCENTAGE and triggers the call; a
            // height of 0% does not.
            checkExpandParent(component.getParent(), component, true);
        }
    }

    @Override
    public boolean isValid(Component component) {
        // A component inside a Panel is never valid for this property.
        return super.isValid(component) && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Any class implementing or extending HeightNotSupported is rejected.
        return super.isValid(componentClass) && !HeightNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public void toXml(XmlTag xmlTag, PropertyValue propertyValue, ComponentModel component) {
        if (component instanceof SourceCodeEditorModel) {
            // Source code editors are written through specialCaseToXml with a 200px SizeValue; all
            // other models use the inherited path.
            specialCaseToXml(xmlTag, propertyValue, new SizeValue("200px"));
        } else {
            super.toXml(xmlTag, propertyValue, component);
        }
    }
}
