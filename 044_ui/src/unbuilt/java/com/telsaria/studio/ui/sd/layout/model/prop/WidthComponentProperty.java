/*
 * Edits a component's width as a SizeValue. The text the user typed is kept as a presentation
 * value in the component's user data, next to the numeric size and unit. A component inside a
 * Panel reads as an undefined width and is not a valid target. Setting a positive percentage width
 * asks the parent to check its expand state. When writing to XML, several container models use 100
 * percent as their special-case default and the source code editor uses 300px.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.common.vaadin.FormHelper;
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

import org.apache.commons.lang.StringUtils;

public class WidthComponentProperty extends AbstractSizeComponentProperty {
    public static final String PROPERTY_NAME = "width";
    private static final long serialVersionUID = 6489734321266107514L;

    public WidthComponentProperty() {
        super(PROPERTY_NAME);
    }

    public WidthComponentProperty(String propertyName, Class... componentClasses) {
        super(propertyName, componentClasses);
    }


    @Override
    public Object getValue(Component component) {
        // A Panel parent short-circuits the read, so the child's actual width is not reported.
        // isValid(Component) hides the property in the same case.
        if (component.getParent() instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        }
        SizeValue value = new SizeValue(component.getWidth(), component.getWidthUnits());
        // Only a String entry is applied; anything else leaves the SizeValue's own presentation
        // unchanged.
        Object presentationValue = FormHelper.getUserData((AbstractComponent) component, "widthPresentationValue");
        if (presentationValue instanceof String) {
            value.setPresentationValue((String) presentationValue);
        }
        return value;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) value;
            // A blank presentation removes the stored entry, so old typed text does not outlive a
            // new size.
            if (StringUtils.isNotBlank(sizeValue.getPresentationValue())) {
                FormHelper.putUserData((AbstractComponent) component, "widthPresentationValue", sizeValue.getPresentationValue());
            } else {
                FormHelper.removeUserData((AbstractComponent) component, "widthPresentationValue");
            }
            component.setWidth(sizeValue.getSize(), sizeValue.getSizeUnits());
        } else {
            // A String is parsed by the component itself, and null is passed through as well.
            // Values of any other type are ignored, though the expand check below still runs.
            if (value instanceof String || value == null) {
                component.setWidth((String) value);
                FormHelper.removeUserData((AbstractComponent) component, WIDTH_PRESENTATION_VALUE);
            }
        }
        // Only a positive percentage width such as 50% triggers checkExpandParent; a 200px or
        // undefined width skips it.
        if (component.getWidth() > 0 && component.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            checkExpandParent(component.getParent(), component, false);
        }
    }


    @Override
    public boolean isValid(Component component) {
        return super.isValid(component) && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Component classes marked WidthNotSupported are excluded.
        return super.isValid(componentClass) && !WidthNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public void toXml(XmlTag rootElement, PropertyValue value, ComponentModel model) {
        // GroupBoxModel and ScrollBoxLayoutModel take the special case only when their component
        // class is exactly GroupBox or VerticalScrollBox. Other models of those types fall through
        // to the default handling.
        if ((model instanceof VBoxModel) ||
                (model instanceof GroupBoxModel && model.getComponentClass() == GroupBox.class) ||
                (model instanceof TabSheetModel) ||
                (model instanceof ScrollBoxLayoutModel && model.getComponentClass() == VerticalScrollBox.class) ||
                (model instanceof IFrameModel) ||
                (model instanceof FragmentModel) ||
                (model instanceof RuntimePropertiesFrameModel) ||
                (model instanceof FilterModel) ||
                (model instanceof HtmlBoxModel) ||
                (model instanceof AccordionModel)) {

            // Passes 100 percent to specialCaseToXml as the default for these models.
            specialCaseToXml(rootElement, value, SizeValue.SIZE_100);
        } else if (model instanceof SourceCodeEditorModel) {
            // The source code editor's special-case default width is 300px.
            specialCaseToXml(rootElement, value, new SizeValue("300px"));
        } else {
            super.toXml(rootElement, value, model);
        }
    }

    @Override
    public boolean isDefaultValue(Object rawValue, ComponentModel model) {
        if (rawValue instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) rawValue;
            if (model instanceof FragmentModel) {
                // For fragments, a width of exactly 100 percent also counts as the default, so
                // 100% is default while 100px falls to the parent check. Because && binds tighter
                // than ||, the parent check alone can also make the value default.
                return sizeValue.getSize() == 100 && sizeValue.getSizeUnits() == Sizeable.Unit.PERCENTAGE || super.isDefaultValue(rawValue, model);
            }
        }
        return super.isDefaultValue(rawValue, model);
    }

}
