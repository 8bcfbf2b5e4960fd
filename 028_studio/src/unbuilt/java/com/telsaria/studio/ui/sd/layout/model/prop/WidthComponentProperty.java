/*
 * Width property of designer components, held as a SizeValue of size and unit. Reads and writes go
 * to the Vaadin component's width, while the text the user typed is kept separately as
 * widthPresentationValue user data. Children of a Panel report an undefined width and do not offer
 * the property, and a percentage width asks the parent to expand. In XML, some container models
 * are written against 100 percent, the source code editor against 300px, and a fragment treats 100
 * percent as its default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ComponentSizeUtils;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.AccordionModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.FilterModel;
import com.telsaria.studio.ui.sd.layout.model.FragmentModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.HtmlBoxModel;
import com.telsaria.studio.ui.sd.layout.model.IFrameModel;
import com.telsaria.studio.ui.sd.layout.model.RuntimePropertiesFrameModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SourceCodeEditorModel;
import com.telsaria.studio.ui.sd.layout.model.TabSheetModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class WidthComponentProperty extends AbstractSizeComponentProperty {

    private static final long serialVersionUID = 6489734321266107514L;

    public static final String PROPERTY_NAME = "width";

    public WidthComponentProperty() {
        super(PROPERTY_NAME);
    }

    public WidthComponentProperty(String name, Class... targetComponentClass) {
        super(name, targetComponentClass);
    }

    @Override
    public Object getValue(Component component) {
        // Panel children read as undefined, whatever their actual width.
        if (component.getParent() instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        }

        SizeValue sizeValue = new SizeValue(component.getWidth(), component.getWidthUnits());
        // A stored presentation string is attached to the returned value; user data that is not a
        // String is ignored.
        final Object userData = FormHelper.getUserData(((AbstractComponent) component), "widthPresentationValue");
        if (userData instanceof String) {
            sizeValue.setPresentationValue((String) userData);
        }

        return sizeValue;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) value;
            // A blank presentation value clears any stored one, so old text does not outlive a new
            // size.
            if (StringUtils.isNotBlank(sizeValue.getPresentationValue())) {
                FormHelper.putUserData(((AbstractComponent) component), "widthPresentationValue", sizeValue.getPresentationValue());
            } else {
                FormHelper.removeUserData(((AbstractComponent) component), "widthPresentationValue");
            }

            component.setWidth(sizeValue.getSize(), sizeValue.getSizeUnits());
        } else if (value instanceof String || value == null) {
            SizeValue sizeValue = ComponentSizeUtils.getValidSizeValue((String) value, Collections.emptyList());
            if (sizeValue == null) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage(Collections.emptyList()));
            }
            component.setWidth(sizeValue.getSize(), sizeValue.getSizeUnits());
            // A parsed string carries no presentation text, so any stored one is dropped after the
            // width is set.
            FormHelper.removeUserData(((AbstractComponent) component), WIDTH_PRESENTATION_VALUE);
        }

        // Set percentage expand in parent here
        if (component.getWidth() > 0.0f && component.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            // This runs after either branch, so a width of 50 percent set by string or by
            // SizeValue triggers the parent expand. Zero or non-percentage widths do not, and
            // values of any other type skip the setters but still reach this check.
            checkExpandParent(component.getParent(), component, false);
        }
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component)
                && !(component.getParent() instanceof Panel); // Panel can not change width of its children
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Component classes marked WidthNotSupported never offer the property.
        return super.isValid(componentClass)
                && !(WidthNotSupported.class.isAssignableFrom(componentClass));
    }

    @Override
    public void toXml(XmlTag xmlTag, PropertyValue propertyValue, ComponentModel componentModel) {
        // These models are written against 100 percent. GroupBoxModel qualifies only when its
        // component class is exactly GroupBox, and ScrollBoxLayoutModel only when it is exactly
        // VerticalScrollBox; other classes take the generic path.
        if (componentModel instanceof VBoxModel
                || (componentModel instanceof GroupBoxModel && ((GroupBoxModel) componentModel).getComponentClass() == GroupBox.class)
                || componentModel instanceof TabSheetModel
                || (componentModel instanceof ScrollBoxLayoutModel && ((ScrollBoxLayoutModel) componentModel).getComponentClass() == VerticalScrollBox.class)
                || componentModel instanceof IFrameModel
                || componentModel instanceof FragmentModel
                || componentModel instanceof RuntimePropertiesFrameModel || componentModel instanceof FilterModel
                || componentModel instanceof HtmlBoxModel
                || componentModel instanceof AccordionModel) {
            specialCaseToXml(xmlTag, propertyValue, SizeValue.SIZE_100);
        } else if (componentModel instanceof SourceCodeEditorModel) {
            // The source code editor uses 300px as its reference size instead.
            specialCaseToXml(xmlTag, propertyValue, new SizeValue("300px"));
        } else {
            super.toXml(xmlTag, propertyValue, componentModel);
        }
    }

    @Override
    public boolean isDefaultValue(Object value, ComponentModel componentModel) {
        // Only a SizeValue on a FragmentModel gets the extra check, and everything else uses the
        // inherited rule.
        if (!(value instanceof SizeValue) || !(componentModel instanceof FragmentModel)) {
            return super.isDefaultValue(value, componentModel);
        }
        SizeValue sizeValue = (SizeValue) value;
        // For a fragment, a width of 100% counts as default, while 100px falls through to the
        // inherited check.
        if ((sizeValue.getSize() == 100.0f)
                && (sizeValue.getSizeUnits() == Sizeable.Unit.PERCENTAGE)) {
            return true;
        }
        return super.isDefaultValue(value, componentModel);
    }
}
