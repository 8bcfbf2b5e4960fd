/*
 * Maps a component's height to a SizeValue and back, keeping an optional presentation string in
 * the component's user data beside the numeric size. Components inside a Panel report an undefined
 * size and are not valid targets. Classes marked HeightNotSupported are excluded as well. Setting
 * a positive percentage height calls checkExpandParent on the parent. For source code editor
 * models, XML writing goes through specialCaseToXml with a 200px default instead of the inherited
 * path.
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

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class HeightComponentProperty extends AbstractSizeComponentProperty {

    public static final String PROPERTY_NAME = "height";

    public HeightComponentProperty() {
        super(PROPERTY_NAME);
    }

    @Override
    public void setInModel(ComponentModel model, Object value) {
        model.setProperty(this, value);
    }

    @Override
    public Object getValue(Component component) {
        // Children of a Panel report SIZE_UNDEFINED whatever their own height is, in line with
        // isValid, which rejects them.
        if (component.getParent()
                instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        }

        SizeValue sizeValue = new SizeValue(component.getHeight(), component.getHeightUnits());

        // The presentation string is kept apart from the numeric height, and only a String found
        // in user data is copied onto the result.
        Object presentationValue = FormHelper.getUserData((AbstractComponent)component, "heightPresentationValue");
        if (presentationValue instanceof String) {
            sizeValue.setPresentationValue((String)presentationValue);
        }

        return sizeValue;
    }

    @Override
    public void setValue(Component component,
                         Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (value instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) value;
            // A blank presentation string removes the stored one, so getValue never reports a
            // string left over from an earlier value.
            if (StringUtils.isNotBlank(sizeValue.getPresentationValue())) {
                FormHelper.putUserData((AbstractComponent)component, "heightPresentationValue", sizeValue.getPresentationValue());
            } else {
                FormHelper.removeUserData((AbstractComponent)component, "heightPresentationValue");
            }
            component.setHeight(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        } else if (value instanceof String || value == null) {
            component.setHeight((String) value);
            FormHelper.removeUserData((AbstractComponent)component, HEIGHT_PRESENTATION_VALUE);
        }
        // For example, a height of 100 percent triggers the parent check, while 0 percent or 100
        // pixels does not.
        if (component.getHeight() > 0.0F && component.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            checkExpandParent(component.getParent(), component, true);
        }

    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component) && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class componentClass) {
            // Both the base rule and the HeightNotSupported exclusion must pass.
            return super.isValid(componentClass) && !HeightNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public void toXml(Element element,
                      PropertyValue value,
                      ComponentModel model,
                      App app) {
        if (model instanceof SourceCodeEditorModel) {
            // Source code editor models use 200px as the default passed to specialCaseToXml.
            SizeValue defaultValue = new SizeValue("200px");
            specialCaseToXml(element, value, defaultValue, app);
        } else {
            super.toXml(element, value, model, app);
        }
    }

}
