/*
 * Rejects names that exactly match a fixed list of JPA and framework annotation names, so a name
 * the user enters cannot collide with one of them. Blank values are accepted by the base class
 * before the list is consulted.
 */
package com.telsaria.studio.ui.common.validator;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import java.util.Arrays;
import java.util.List;

public class AnnotationNameReservedValidator extends AbstractStringValidatorExt {

    /**
     * Fixed-size list built by Arrays.asList; each lookup scans it linearly and compares
     * case-sensitively.
     */
    public static final List<String> knownAnnotations = Arrays.asList(
            "Composition",
            "MetaClass",
            "MetaProperty",
            "NamePattern",
            "AssociationOverride",
            "AssociationOverrides",
            "AttributeOverride",
            "AttributeOverrides",
            "Basic",
            "CollectionTable",
            "Column",
            "ColumnResult",
            "DiscriminatorColumn",
            "DiscriminatorValue",
            "ElementCollection",
            "Embeddable",
            "Embedded",
            "EmbeddedId",
            "Entity",
            "EntityListeners",
            "EntityResult",
            "Enumerated",
            "ExcludeDefaultListeners",
            "ExcludeSuperclassListeners",
            "FieldResult",
            "GeneratedValue",
            "Id",
            "IdClass",
            "Inheritance",
            "JoinColumn",
            "JoinColumns",
            "JoinTable",
            "Lob",
            "ManyToMany",
            "ManyToOne",
            "MappedSuperclass",
            "OneToMany",
            "OneToOne",
            "OrderBy",
            "OrderColumn",
            "Table",
            "Temporal",
            "Transient",
            "UniqueConstraint",
            "Version",
            "Index"
    );

    public AnnotationNameReservedValidator() {
        super("Value is a reserved JPA or Cuba annotations");
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // Exact match only: "Column" is rejected while "column" or "ColumnX" passes.
        return !knownAnnotations.contains(value);
    }
}
