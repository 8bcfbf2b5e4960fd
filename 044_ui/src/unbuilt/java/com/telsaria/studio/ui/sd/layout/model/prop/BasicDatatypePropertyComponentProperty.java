/*
 * Narrows the datasource-property options to attributes whose type is one of the given basic
 * datatypes, sorted by name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class BasicDatatypePropertyComponentProperty extends DatasourcePropertyComponentProperty {

    private Collection<Datatypes.BasicDatatype> datatypes;

    public BasicDatatypePropertyComponentProperty(String property, Object defaultValue, Class<?> applicable, Datatypes.BasicDatatype datatype) {
        // A single datatype is wrapped in a singleton set.
        this(property, defaultValue, applicable, Collections.singleton(datatype));
    }

    public BasicDatatypePropertyComponentProperty(String property, Object defaultValue, Class<?> applicable, Collection<Datatypes.BasicDatatype> datatypes) {
        super(property, defaultValue, applicable);
        this.datatypes = datatypes;
    }

    @Override
    protected Map<Object, String> getSuitableAttributes(Entity entity, Component component) {
        Map<Object, String> options = new TreeMap<>();

        // getAllAttributes is scanned, and each attribute's type is tested with contains, so an
        // entity attribute or any other type not in the collection is left out.
        for (EntityAttribute entityAttribute : entity.getAllAttributes()) {
            if (datatypes.contains(entityAttribute.getType())) {
                options.put(entityAttribute.getName(), entityAttribute.getName());
            }
        }
        return options;
    }
}
