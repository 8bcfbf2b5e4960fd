/*
 * Describes a JPA-query property of a designer component, where the component's class is
 * identified by a fully qualified name held in the instance. Values are read and written through
 * the component's StudioPropertyHolder API, keyed by the property name. A component that does not
 * implement that interface reads as null and is left unchanged on write. Caption, description,
 * required flag, type parameter and validators are fixed at construction and returned as given.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceQueryComponentProperty;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class StudioQueryComponentProperty extends DatasourceQueryComponentProperty implements StudioProperty {
    private final String componentClassFqn;
    private final String caption;
    private final String description;
    private final boolean required;
    private final String typeParameter;
    private final List<SdValidator> propertyValidators;

    public StudioQueryComponentProperty(String property, String datasourceProperty, String componentClassFqn,
                                        String caption, String description, boolean required,
                                        String typeParameter, List<SdValidator> propertyValidators) {
        super(property, datasourceProperty, StudioPropertyHolder.class);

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
    public Object getValue(Component component) {
        // Components outside the holder interface give null. For a holder, the stored
        // PropertyValue for this property name is unwrapped.
        if (!(component instanceof StudioPropertyHolder)) return null;
        StudioPropertyHolder sIjComponent = (StudioPropertyHolder) component;
        return sIjComponent.getPropertyValue(getProperty()).getValue();
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof StudioPropertyHolder) {
            StudioPropertyHolder sdComponent = (StudioPropertyHolder) component;
            // Passes this property object itself rather than only its name.
            sdComponent.setPropertyValue(this, value);
        }
    }

    @Override
    public boolean isValid(Component component) {
        // Applies only to holders whose own class name equals componentClassFqn. Objects.equals
        // also makes two null names count as a match.
        return component instanceof StudioPropertyHolder
                && Objects.equals(((StudioPropertyHolder) component).getClassQualifiedName(), componentClassFqn);
    }

    @Override
    public StudioPropertyType getPropertyType() {
        return StudioPropertyType.JPA_QUERY;
    }

    @Override
    public String getPropertyCaption() {
        // Null, empty or whitespace-only captions fall back to the property name, so a caption of
        // "  " shows the raw property name instead.
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getPositionIndex() {
        // Every instance reports the same fixed position index of 1000, whatever its property or
        // caption.
        return 1_000;
    }

    protected boolean hasLoader(String dsId) {
        return false;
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
        StudioQueryComponentProperty that = (StudioQueryComponentProperty) o;
        // Identity rests only on component class name and property name. Caption, description,
        // flags and validators are ignored, and the getClass check keeps a subclass instance from
        // ever equalling a base instance.
        return Objects.equals(componentClassFqn, that.componentClassFqn) && Objects.equals(getProperty(), that.getProperty());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal instances always produce
        // equal hashes.
        return Objects.hash(componentClassFqn, getProperty());
    }
}
