/*
 * Describes a height property for a designer component, adding studio metadata (caption,
 * description, required flag, type parameter and validators) on top of the inherited height
 * handling. It applies only to components that are StudioPropertyHolder instances whose qualified
 * class name equals the stored one. It reports its type as SIZE and wraps the inherited string
 * default in a SizeValue. Identity is the pair of component class name and property name, so two
 * instances that differ only in caption, description or validators compare equal.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.HeightComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class StudioHeightComponentProperty extends HeightComponentProperty implements StudioProperty {

    /**
     * Serves three roles: the result of getClassQualifiedName, the key isValid matches components
     * against, and half of the equality key.
     */
    private final String componentClassFqn;
    private final String caption;
    private final String description;
    private final boolean required;
    private final String typeParameter;
    /**
     * Kept as the reference the caller passed and handed back unchanged by getPropertyValidators.
     */
    private final List<SdValidator> propertyValidators;

    public StudioHeightComponentProperty(String propertyName,
                                          String componentClassFqn,
                                          String caption,
                                          String description,
                                          boolean required,
                                          String typeParameter,
                                          List<SdValidator> propertyValidators) {

        super(propertyName);
        this.componentClassFqn = componentClassFqn;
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
        // instanceof is false for null, so a null component is invalid; Objects.equals lets a null
        // stored name match a holder whose name is also null.
        return component instanceof StudioPropertyHolder &&
                Objects.equals(((StudioPropertyHolder) component).getClassQualifiedName(), componentClassFqn);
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
        // A null, empty or whitespace-only caption falls back to the property name, e.g. caption "
        // " on property "height" yields "height".
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object getDefaultValue() {
        // The inherited default is cast to String, so a non-String default ends in a
        // ClassCastException here.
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
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StudioHeightComponentProperty that = (StudioHeightComponentProperty) o;

        // Only class name and property name take part, which matches hashCode below and keeps the
        // equals/hashCode contract.
        return Objects.equals(componentClassFqn, that.componentClassFqn) &&
                Objects.equals(getProperty(), that.getProperty());
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentClassFqn, getProperty());
    }
}
