/*
 * Datasource attribute property that offers only the entity attributes whose type is in a given
 * set of basic datatypes; the single-datatype constructor wraps its argument in a singleton set.
 * Matching attribute names serve as both key and label in a map sorted by name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class BasicDatatypePropertyComponentProperty extends DatasourcePropertyComponentProperty {
    private Collection<Datatypes.BasicDatatype> datatypes;

    public BasicDatatypePropertyComponentProperty(String property, Object defaultValue, Class<?> validBaseClass, Datatypes.BasicDatatype datatype) {
        this(property, defaultValue, validBaseClass, Collections.singleton(datatype));
    }

    public BasicDatatypePropertyComponentProperty(String property, Object defaultValue, Class<?> validBaseClass, Collection<Datatypes.BasicDatatype> datatypes) {
        super(property, defaultValue, validBaseClass);
        this.datatypes = datatypes;
    }

    @Override
    protected Map<Object, String> getSuitableAttributes(Entity entity, Component component) {
        // Every attribute from getAllAttributes is checked; an entity with no matching attribute
        // yields an empty map.
        Map<Object, String> result = new TreeMap<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (datatypes.contains(attribute.getType())) {
                result.put(attribute.getName(), attribute.getName());
            }
        }
        return result;
    }
}
