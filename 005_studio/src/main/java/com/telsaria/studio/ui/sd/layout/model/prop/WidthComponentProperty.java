/*
 * Maps a component's width to and from the layout editor's SizeValue, including an optional
 * presentation text kept in the component's user data next to the numeric size and unit. getValue
 * and setValue read and write the live component, and setValue can also ask the parent to expand
 * when a positive percentage width is set. Components placed directly in a Panel are treated as
 * having no editable width, and classes marked WidthNotSupported are excluded by type. When
 * written to XML, several model kinds serialize against a default of 100%, a source code editor
 * against 300px, and all others through the inherited logic.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.AccordionModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.FilterModel;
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
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class WidthComponentProperty extends AbstractSizeComponentProperty {

    private static final long serialVersionUID = 6489734321266107514L;

    public static final String PROPERTY_NAME = "width";

    public WidthComponentProperty() {
        super(PROPERTY_NAME);
    }

    @Override
    public Object getValue(Component component) {
        // A component inside a Panel always reports an undefined width, and isValid(Component)
        // rejects the same case, so such widths are never edited.
        if (component.getParent() instanceof Panel) {
            return SizeValue.SIZE_UNDEFINED;
        }

        SizeValue size = new SizeValue(component.getWidth(), component.getWidthUnits());
        // The presentation text lives in the component's user data; only a String is copied onto
        // the returned SizeValue, so any other stored object leaves it unset.
        Object presentationValue = FormHelper.getUserData((AbstractComponent) component, "widthPresentationValue");
        if (presentationValue instanceof String) {
            size.setPresentationValue((String) presentationValue);
        }
        return size;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        if (value instanceof SizeValue) {
            SizeValue sizeVal = (SizeValue) value;

            // A blank presentation text removes the stored entry rather than keeping an older one,
            // so getValue cannot later pair the new size with stale text.
            if (StringUtils.isNotBlank(sizeVal.getPresentationValue())) {
                FormHelper.putUserData((AbstractComponent) component, "widthPresentationValue",
                        sizeVal.getPresentationValue());
            } else {
                FormHelper.removeUserData((AbstractComponent) component, "widthPresentationValue");
            }

            component.setWidth(sizeVal.getSize(), sizeVal.getSizeUnits());
        } else if (value instanceof String || value == null) {
            component.setWidth((String) value);
            FormHelper.removeUserData((AbstractComponent) component, WIDTH_PRESENTATION_VALUE);
        }

        // Only a positive percentage width reaches checkExpandParent; pixel widths and zero or
        // negative (undefined) sizes skip it.
        if (component.getWidth() > 0 && component.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            checkExpandParent(component.getParent(), component, false);
        }
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component)
                && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass)
                && !WidthNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public void toXml(Element componentElement, PropertyValue propertyValue, ComponentModel componentModel, App app) {
        SizeValue defaultValue;

        // GroupBox and scroll box models qualify only when their component class is exactly
        // GroupBox or VerticalScrollBox; the other listed model types qualify by model type alone.
        if (componentModel instanceof VBoxModel
                || (componentModel instanceof GroupBoxModel && componentModel.getComponentClass() == GroupBox.class)
                || (componentModel instanceof TabSheetModel)
                || (componentModel instanceof ScrollBoxLayoutModel
                    && componentModel.getComponentClass() == VerticalScrollBox.class)
                || (componentModel instanceof IFrameModel)
                || (componentModel instanceof RuntimePropertiesFrameModel)
                || (componentModel instanceof FilterModel)
                || (componentModel instanceof HtmlBoxModel)
                || (componentModel instanceof AccordionModel)) {

            defaultValue = SizeValue.SIZE_100;
            specialCaseToXml(componentElement, propertyValue, defaultValue, app);

        } else if (componentModel instanceof SourceCodeEditorModel) {
            // A source code editor serializes against a default of 300 pixels instead of 100%.
            defaultValue = new SizeValue("300px");
            specialCaseToXml(componentElement, propertyValue, defaultValue, app);

        } else {
            // Every other model uses the inherited size serialization and its default.
            super.toXml(componentElement, propertyValue, componentModel, app);
        }
    }
}
