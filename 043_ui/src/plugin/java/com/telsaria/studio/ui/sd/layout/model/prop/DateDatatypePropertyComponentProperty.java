/*
 * Collects the names of an entity's date-typed attributes, for date data source properties. The
 * built-in Date and DateTime datatypes are combined with any project custom datatype whose class
 * is LocalDate, LocalDateTime or OffsetDateTime. Custom datatypes are reloaded from
 * DatatypeManager on every call, and each attribute from getAllAttributes is then tested against
 * that set.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DateDatatypePropertyComponentProperty extends DatasourcePropertyComponentProperty {

    /**
     * Custom datatypes are matched by exact fully qualified class name.
     */
    private final List<String> CUSTOM_DATE_TYPES = Arrays.asList(
            "java.time.LocalDate",
            "java.time.LocalDateTime",
            "java.time.OffsetDateTime"
    );

    public DateDatatypePropertyComponentProperty(String name, Object emptyValue, Class<?> targetClass) {
        super(name, emptyValue, targetClass);
    }

    @Override
    public Set<String> getSuitableAttributes(Entity entity, Component component, Project project) {
        DatatypeManager dtManager = DatatypeManager.getInstance(project);
        // The TreeSet returns attribute names sorted alphabetically, without duplicates.
        Set<String> result = new TreeSet<>();
        // The set mixes BasicDatatype constants and CustomDatatype objects; an attribute matches
        // when its getType() equals any of them.
        Set<Object> dateTypes = new HashSet<>();
        dateTypes.add(Datatypes.BasicDatatype.Date);
        dateTypes.add(Datatypes.BasicDatatype.DateTime);
        List<CustomDatatype> allCustomDatatypes = dtManager.loadAllCustomDatatypes();

        allCustomDatatypes.stream()
                .filter(dt -> CUSTOM_DATE_TYPES.contains(dt.getFqn()))
                .forEach(dateTypes::add);

        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (dateTypes.contains(attribute.getType())) {
                result.add(attribute.getName());
            }
        }

        return result;
    }
}
