/*
 * Maps a component's height between the designer and the model as a SizeValue. A value is applied
 * either as a SizeValue or as a size string such as "200px". A positive percentage height then
 * calls checkExpandParent on the component's parent. Components placed directly in a Panel are
 * excluded: the property is invalid there and reads back as undefined. XML output uses the base
 * class except for SourceCodeEditorModel, which goes through specialCaseToXml with a 200px
 * SizeValue.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.SourceCodeEditorModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import org.w3c.dom.Element;

public class HeightComponentProperty extends AbstractSizeComponentProperty {

    public static final String PROPERTY_NAME = "height";

    public HeightComponentProperty() {
        super(PROPERTY_NAME);
    }

    @Override
    public void setInModel(ComponentModel componentModel, Object value) {
        // The value is stored directly on the model through setProperty, keyed by this property.
        componentModel.setProperty(this, value);
    }

    @Override
    public Object getValue(Component component) {
        // A child of a Panel always reads as SIZE_UNDEFINED, which matches isValid rejecting such
        // components.
        if (component.getParent() instanceof Panel)
            return SizeValue.SIZE_UNDEFINED;
        return new SizeValue(component.getHeight(), component.getHeightUnits());
    }

    @Override
    public void setValue(Component component, Object value) {
        // Values of any other type are ignored, but the percentage check below still runs on the
        // component's current height.
        if (value instanceof SizeValue)
            component.setHeight(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        else if (value instanceof String || value == null)
            component.setHeight((String) value);
        // Only a height above zero in PERCENTAGE units triggers the parent check. For example,
        // "100%" does, while "200px" or an undefined height does not.
        if (component.getHeight() > 0 && component.getHeightUnits() == Unit.PERCENTAGE)
            checkExpandParent(component.getParent(), component, true);
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component) && !(component.getParent() instanceof Panel);
    }

    @Override
    public boolean isValid(Class c) {
        // Classes implementing HeightNotSupported are excluded on top of the base class rule.
        return super.isValid(c) && !HeightNotSupported.class.isAssignableFrom(c);
    }

    @Override
    public void toXml(Element owner, PropertyValue value, ComponentModel model, App app) {
        // Here a SizeValue of "200px" is handed to specialCaseToXml instead of taking the generic
        // path.
        if (model instanceof SourceCodeEditorModel)
            specialCaseToXml(owner, value, new SizeValue("200px"), app);
        else
            super.toXml(owner, value, model, app);
    }
}
