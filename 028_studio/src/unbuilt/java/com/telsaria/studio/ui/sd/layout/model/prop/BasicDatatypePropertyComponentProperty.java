/*
 * Narrows the datasource-property options to entity attributes whose type is one of the configured
 * basic datatypes, returning their names sorted.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Property for referencing to basic datatype value.
 */
public class BasicDatatypePropertyComponentProperty extends DatasourcePropertyComponentProperty {
    private Collection<Datatypes$BasicDatatype> datatypes;

    public BasicDatatypePropertyComponentProperty(String property,
                                                  Object defaultValue,
                                                  Class<?> componentClass,
                                                  Datatypes$BasicDatatype datatype) {
        // A single datatype is wrapped in a singleton collection, so both constructors share one
        // filtering path.
        this(property, defaultValue, componentClass, Collections.singleton(datatype));
    }

    public BasicDatatypePropertyComponentProperty(String property,
                                                  Object defaultValue,
                                                  Class<?> componentClass,
                                                  Collection<Datatypes$BasicDatatype> datatypes) {
        super(property, defaultValue, componentClass);
        this.datatypes = datatypes;
    }

    @Override
    protected Set<Object> getSuitableAttributes(Entity entity, Component parentComponent) {
        Set<Object> attrs = new TreeSet<>();
        for (EntityAttribute attr : entity.getAllAttributes()) {
            // Membership uses the collection's contains, and the TreeSet sorts the attribute names
            // and drops duplicates.
            if (datatypes.contains(attr.getType())) {
                attrs.add(attr.getName());
            }
        }
        return attrs;
    }
}
