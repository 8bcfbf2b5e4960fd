/*
 * Describes the width property of a designer component whose class name is fixed at construction.
 * The property name is always "width" and only the XML loader name varies. Reading and writing
 * values are inherited from WidthComponentProperty. This class adds the holder-based class match,
 * the SIZE type, caption and metadata, and a SizeValue-wrapped default. Equality compares
 * component class name and property name, so instances differ only by class name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.WidthComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class StudioWidthComponentProperty extends WidthComponentProperty implements StudioProperty {
    private final String componentClassFqn;
    private final String caption;
    private final String description;
    private final boolean required;
    private final String typeParameter;
    private final List<SdValidator> propertyValidators;

    public StudioWidthComponentProperty(String xmlLoader,
                                        String className, String caption, String description,
                                        boolean required, String typeParameter,
                                        List<SdValidator> propertyValidators) {
        super("width", xmlLoader);

        this.componentClassFqn = className;
        this.caption = caption;
        this.description = description;
        this.required = required;
        this.typeParameter = typeParameter;
        this.propertyValidators = propertyValidators;
    }

    @Override
    public String getClassQualifiedName() {
        return componentClassFqn;
    }

    @Override
    public boolean isValid(Component component) {
        // Applies only to StudioPropertyHolder components whose class name equals
        // componentClassFqn, with null matching null.
        return component instanceof StudioPropertyHolder
                && Objects.equals(((StudioPropertyHolder) component).getClassQualifiedName(), componentClassFqn);
    }

    @Override
    public StudioPropertyType getPropertyType() {
        return StudioPropertyType.SIZE;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getPropertyCaption() {
        // Falls back to the property name, here always "width", when the caption is null, empty or
        // whitespace only.
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object getDefaultValue() {
        // The superclass default is cast to String and wrapped in a SizeValue. A default of any
        // other type would fail the cast with ClassCastException.
        return new SizeValue((String) super.getDefaultValue());
    }

    @Override
    public String getTypeParameter() {
        return typeParameter;
    }

    @Override
    public List<SdValidator> getPropertyValidators() {
        return propertyValidators;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StudioWidthComponentProperty that = (StudioWidthComponentProperty) o;
        // Because the property name is always "width", two instances are equal exactly when their
        // component class names match. The other fields are ignored.
        return Objects.equals(componentClassFqn, that.componentClassFqn) && Objects.equals(getProperty(), that.getProperty());
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentClassFqn, getProperty());
    }
}
