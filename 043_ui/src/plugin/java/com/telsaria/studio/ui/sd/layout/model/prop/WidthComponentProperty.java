/*
 * Maps the width property between designer components, their XML and size values. Reads build a
 * SizeValue from the component's width and units, plus the entered text kept in component user
 * data. Writes accept either a SizeValue or a string parsed by ComponentSizeUtils, and a positive
 * percentage width then triggers checkExpandParent on the parent. Components inside a Panel report
 * an undefined width and are not valid targets, and classes marked WidthNotSupported are excluded.
 * Serialization takes a separate path for several container models and for the source code editor.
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

import org.apache.commons.lang3.StringUtils;

public class WidthComponentProperty extends AbstractSizeComponentProperty {
    private static final long serialVersionUID = 6489734321266107514L;

    public static final String PROPERTY_NAME = "width";

    public WidthComponentProperty() {
        super(PROPERTY_NAME);
    }

    public WidthComponentProperty(String name, Object defaultValue, Class... classes) {
        super(name, defaultValue, classes);
    }

    @Override
    public Object getValue(Component component) {
        // Width inside a Panel is not read from the component, which matches isValid(Component)
        // rejecting such components.
        if (component.getParent() instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        }

        SizeValue value = new SizeValue(component.getWidth(), component.getWidthUnits());
        // The presentation value keeps the text the user entered, separate from the numeric size
        // and unit.
        Object presentationValue = FormHelper.getUserData(((AbstractComponent) component), "widthPresentationValue");
        if (presentationValue instanceof String) {
            value.setPresentationValue((String) presentationValue);
        }
        return value;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) value;
            // A blank presentation value removes the stored entry, so text left from an earlier
            // value is not shown.
            if (StringUtils.isNotBlank(sizeValue.getPresentationValue())) {
                FormHelper.putUserData(((AbstractComponent) component), "widthPresentationValue", sizeValue.getPresentationValue());
            } else {
                FormHelper.removeUserData(((AbstractComponent) component), "widthPresentationValue");
            }
            component.setWidth(sizeValue.getSize(), sizeValue.getSizeUnits());
        } else if (value instanceof String || value == null) {
            // A null or unparseable string yields null here and fails with the validation message;
            // string input never keeps a presentation value.
            SizeValue s = ComponentSizeUtils.getValidSizeValue((String) value, Collections.emptyList());
            if (s == null)
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage(Collections.emptyList()));

            component.setWidth(s.getSize(), s.getSizeUnits());
            FormHelper.removeUserData(((AbstractComponent) component), WIDTH_PRESENTATION_VALUE);
        }

        // This runs after either branch. For example, a width of 50 PERCENTAGE triggers the parent
        // check, while a width of 0 or any pixel width skips it.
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
        return super.isValid(componentClass) && !WidthNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public void toXml(XmlTag xmlTag, PropertyValue value, ComponentModel model) {
        // GroupBoxModel and ScrollBoxLayoutModel take this path only when the component class is
        // exactly GroupBox or VerticalScrollBox, not a subclass.
        if (model instanceof VBoxModel
                || (model instanceof GroupBoxModel && model.getComponentClass() == GroupBox.class)
                || model instanceof TabSheetModel
                || (model instanceof ScrollBoxLayoutModel && model.getComponentClass() == VerticalScrollBox.class)
                || model instanceof IFrameModel
                || model instanceof FragmentModel
                || model instanceof RuntimePropertiesFrameModel
                || model instanceof FilterModel
                || model instanceof HtmlBoxModel
                || model instanceof AccordionModel) {
            // These models pass SizeValue.SIZE_100 to specialCaseToXml, the source code editor
            // passes 300px, and every other model uses the inherited serialization.
            specialCaseToXml(xmlTag, value, SizeValue.SIZE_100);
        } else if (model instanceof SourceCodeEditorModel) {
            specialCaseToXml(xmlTag, value, new SizeValue("300px"));
        } else {
            super.toXml(xmlTag, value, model);
        }
    }

    @Override
    public boolean isDefaultValue(Object propValue, ComponentModel model) {
        if (propValue instanceof SizeValue && model instanceof FragmentModel) {
            SizeValue sizeValue = (SizeValue) propValue;
            // For fragments, a width of exactly 100 PERCENTAGE counts as default. So 100% returns
            // true, while 80% or 100 pixels falls through to the inherited rule.
            if (sizeValue.getSize() == 100 && sizeValue.getSizeUnits() == Sizeable.Unit.PERCENTAGE) {
                return true;
            } else {
                return super.isDefaultValue(propValue, model);
            }
        } else {
            return super.isDefaultValue(propValue, model);
        }
    }
}
