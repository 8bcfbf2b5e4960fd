/*
 * Lists, for a datasource-bound property, the names of an entity's attributes whose type belongs
 * to a set of basic datatypes, sorted alphabetically. The single-datatype constructor wraps its
 * argument in a singleton collection and delegates to the collection constructor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class BasicDatatypePropertyComponentProperty extends DatasourcePropertyComponentProperty {

    /**
     * Stored as passed, not copied, and matching uses this collection's own contains.
     */
    private Collection<BasicDatatype> datatypes;

    public BasicDatatypePropertyComponentProperty(String name, Object defaultValue, Class<?> type, BasicDatatype datatype) {
        this(name, defaultValue, type, Collections.singleton(datatype));
    }
    public BasicDatatypePropertyComponentProperty(String name, Object defaultValue, Class<?> type, Collection<BasicDatatype> datatypes) {
        super(name, defaultValue, type);
        this.datatypes = datatypes;
    }

    @Override
    public Set<String> getSuitableAttributes(Entity entity, Component component, Project project) {
        // A TreeSet returns the names in natural order and drops duplicates.
        Set<String> set = new TreeSet<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (datatypes.contains(attribute.getType())) {
                set.add(attribute.getName());
            }
        }
        return set;
    }

}
