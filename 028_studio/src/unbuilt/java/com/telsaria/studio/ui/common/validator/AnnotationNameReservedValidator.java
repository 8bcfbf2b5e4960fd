/*
 * Rejects a value that equals the simple name of a JPA mapping annotation or one of a few other
 * reserved annotation names.
 */
package com.telsaria.studio.ui.common.validator;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;

import java.util.Arrays;
import java.util.List;

public class AnnotationNameReservedValidator
        extends AbstractStringValidatorExt {

    public AnnotationNameReservedValidator() {
        super("Value is a reserved JPA or Cuba annotations");
    }

    /**
     * The list is public and static, so every instance checks the same names.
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


    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // List.contains compares whole strings with case, so "Entity" is rejected while "entity"
        // or "EntityBase" passes.
        return !knownAnnotations.contains(value);
    }

}
