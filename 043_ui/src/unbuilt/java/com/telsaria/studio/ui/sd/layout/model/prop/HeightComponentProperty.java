/*
 * Maps a component's height to a SizeValue and keeps the text the user typed as user data stored
 * on the component. Setting accepts either a ready SizeValue or a string that is parsed and
 * validated first. A positive percentage height then triggers checkExpandParent on the parent.
 * Children of a Panel always report an undefined size and are excluded, and source-code editor
 * models are written with a 200px default.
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
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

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
        // A Panel child always reports undefined, whatever height it actually has.
        if (component.getParent() instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        } else {
            SizeValue val = new SizeValue(component.getHeight(), component.getHeightUnits());
            // The stored presentation text is returned along with the numeric size, but only when
            // it is a String.
            Object obj = FormHelper.getUserData((AbstractComponent) component, "heightPresentationValue");
            if (obj instanceof String) {
                val.setPresentationValue((String) obj);
            }
            return val;
        }
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof SizeValue) {
            // Blank presentation text clears the stored text, so an outdated string is not
            // returned later.
            if (StringUtils.isNotBlank(((SizeValue) value).getPresentationValue())) {
                FormHelper.putUserData((AbstractComponent) component, "heightPresentationValue", ((SizeValue) value).getPresentationValue());
            } else {
                FormHelper.removeUserData((AbstractComponent) component, "heightPresentationValue");
            }
            component.setHeight(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        } else if ((value instanceof String) || (value == null)) {
            SizeValue size = ComponentSizeUtils.getValidSizeValue(((String) value), Collections.emptyList());
            if (size == null) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage(Collections.emptyList()));
            }
            component.setHeight(size.getSize(), size.getSizeUnits());
            // A parsed string carries no separate presentation text, so any stored text is
            // removed.
            FormHelper.removeUserData((AbstractComponent) component, HEIGHT_PRESENTATION_VALUE);
        }

        // A height of 100 percent, for example, calls checkExpandParent with true, while pixel
        // sizes and zero or undefined heights skip it.
        if ((component.getHeight() > 0) && (component.getHeightUnits() == Sizeable.Unit.PERCENTAGE)) {
            checkExpandParent(component.getParent(), component, true);
        }
    }

    @Override
    public boolean isValid(Component component) {
        // A component inside a Panel is never offered this property, which matches the fixed
        // undefined value getValue reports.
        return super.isValid(component) && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class clazz) {
        // Classes marked HeightNotSupported are excluded.
        return super.isValid(clazz) && !HeightNotSupported.class.isAssignableFrom(clazz);
    }

    @Override
    public void toXml(XmlTag root, PropertyValue value, ComponentModel componentModel) {
        // Source code editor models are written through specialCaseToXml with a 200px SizeValue;
        // all other models use the inherited writing.
        if (componentModel instanceof SourceCodeEditorModel) {
            specialCaseToXml(root, value, new SizeValue("200px"));
        } else {
            super.toXml(root, value, componentModel);
        }
    }
}
