package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;

import java.util.List;

/**
 * A designer property that a component class declares through its studio meta annotations
 * (com.telsaria.cuba.gui.meta.StudioProperty): the class it belongs to, its type, whether it is
 * required, its description, type parameter and validators.
 */
public interface StudioProperty {

    String getProperty();

    String getClassQualifiedName();

    StudioPropertyType getPropertyType();

    boolean isRequired();

    String getDescription();

    String getTypeParameter();

    List<SdValidator> getPropertyValidators();

    /**
     * Whether the property holds the component's id.
     */
    default boolean isComponentIdProperty() {
        return false;
    }
}
