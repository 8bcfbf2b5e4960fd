/*
 * Describes a size property of a designer component identified by its fully qualified class name,
 * with the XML loader name handed to AbstractSizeComponentProperty. Values are read from and
 * written to the component through StudioPropertyHolder under the property name. Other components
 * read as null and ignore writes. Caption, description, required flag, type parameter and
 * validators are fixed at construction, and equality rests on component class name plus property
 * name only.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.AbstractSizeComponentProperty;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class StudioSizeComponentProperty extends AbstractSizeComponentProperty implements StudioProperty {
    private final String componentClassFqn;
    private final String caption;
    private final String description;
    private final boolean required;
    private final String typeParameter;
    private final List<SdValidator> propertyValidators;

    public StudioSizeComponentProperty(String property, String xmlLoader,
            String className, String caption, String description, boolean required,
            String typeParameter, List<SdValidator> propertyValidators) {
        super(property, xmlLoader);
        // The constructor parameter className is stored as componentClassFqn, the name that
        // isValid and equals compare against.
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
    public Object getValue(Component component) {
        // Returns null for non-holder components rather than attempting the cast.
        if (!(component instanceof StudioPropertyHolder)) return null;
        StudioPropertyHolder studioComponent = (StudioPropertyHolder) component;
        return studioComponent.getPropertyValue(getProperty()).getValue();
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof StudioPropertyHolder) {
            StudioPropertyHolder studioComponent = (StudioPropertyHolder) component;
            // The holder receives the whole property object, not just its name.
            studioComponent.setPropertyValue(this, value);
        }
    }

    @Override
    public boolean isValid(Component component) {
        // Matches only holders with exactly this class name. Through Objects.equals, two null
        // names also count as a match.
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
        // A null, empty or whitespace-only caption falls back to the property name.
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

    @Override
    public String getDescription() {
        return description;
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
        StudioSizeComponentProperty that = (StudioSizeComponentProperty) o;
        // Caption, description and validators play no part here. The getClass comparison keeps
        // subclass instances unequal to instances of this class.
        return Objects.equals(componentClassFqn, that.componentClassFqn) && Objects.equals(getProperty(), that.getProperty());
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentClassFqn, getProperty());
    }
}
