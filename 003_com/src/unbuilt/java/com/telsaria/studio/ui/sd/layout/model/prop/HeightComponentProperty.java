/*
 * Binds the "height" property to a SizeValue. getValue builds it from the component's height and
 * units, plus an optional presentation string kept in the component's user data. setValue writes
 * the size, keeps that user data in step, and calls checkExpandParent when the height is a
 * positive percentage. The property is hidden for children of a Panel and for classes implementing
 * HeightNotSupported. For a SourceCodeEditorModel, a fixed 200px value is written instead of the
 * usual output.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.SourceCodeEditorModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class HeightComponentProperty extends AbstractSizeComponentProperty {

    public static final String PROPERTY_NAME = "height";

    public HeightComponentProperty() {
        super(PROPERTY_NAME);
    }

    @Override
    public void setInModel(ComponentModel componentModel, Object value) {
        componentModel.setProperty(this, value);
    }

    @Override
    public Object getValue(Component component) {

        // Children of a Panel always report SIZE_UNDEFINED, and isValid hides the property for
        // them.
        if (component.getParent() instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        }

        float height = component.getHeight();
        Sizeable.Unit unit = component.getHeightUnits();

        SizeValue sizeValue = new SizeValue(height, unit);
        // The stored presentation text is restored only when it is a String.
        Object presentationValue = FormHelper.getUserData((AbstractComponent) component, "heightPresentationValue");
        if (presentationValue instanceof String) {
            sizeValue.setPresentationValue((String) presentationValue);
        }
        return sizeValue;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) value;
            // A blank presentation value removes the stored key so that old text is not shown
            // again.
            if (StringUtils.isNotBlank(sizeValue.getPresentationValue())) {
                FormHelper.putUserData((AbstractComponent) component, "heightPresentationValue", sizeValue.getPresentationValue());
            } else {
                FormHelper.removeUserData((AbstractComponent) component, "heightPresentationValue");
            }
            component.setHeight(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        } else if (value instanceof String || value == null) {
            component.setHeight(((String) value));
            FormHelper.removeUserData((AbstractComponent) component, HEIGHT_PRESENTATION_VALUE);
        }

        // Runs after either branch. Example: 50% calls checkExpandParent, while 200px or 0% does
        // not.
        if (component.getHeight() > 0 && component.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            checkExpandParent(component.getParent(), component, true);
        }
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component) && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class clazz) {
        return super.isValid(clazz) && !HeightNotSupported.class.isAssignableFrom(clazz);
    }

    @Override
    public void toXml(Element element, PropertyValue propValue, ComponentModel componentModel, App app) {
        // A SourceCodeEditorModel is always written through specialCaseToXml with a fixed "200px"
        // SizeValue, whatever the current height.
        if (componentModel instanceof SourceCodeEditorModel) {
            SizeValue sizeValue = new SizeValue("200px");
            specialCaseToXml(element, propValue, sizeValue, app);
        } else
            super.toXml(element, propValue, componentModel, app);
    }


}
