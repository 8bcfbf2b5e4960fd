/*
 * Checks names for new classes. A name must match CLASS_NAME_PATTERN and must not be in
 * RESERVED_NAMES. validateCubaFqn first checks the qualified-name form with the project's
 * PsiNameHelper, then passes the last segment to validateCubaClassName. Both methods return null
 * on success, or else a ValidationInfo carrying a bundle message and the given component.
 */
package com.telsaria.studio.intellij.generator.backend

import com.google.common.collect.ImmutableSet
import com.telsaria.studio.backend.msg.MainResourceBundle
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiNameHelper
import java.util.regex.Pattern
import javax.swing.JComponent

class ClassNameValidationService(val project: Project) {

    fun validateCubaClassName(className: String, component: JComponent?): ValidationInfo? {
        // matches() requires the whole string to fit: an uppercase first letter, then word
        // characters or $. "Order" and "Order$1" pass, while "order" and "Order-1" fail.
        if (!CLASS_NAME_PATTERN.matcher(className).matches())
            return ValidationInfo(MainResourceBundle.message("Validation.cuba.notValidClassName"), component)

        // The reserved lookup is exact and case-sensitive, so "Entity" is rejected as reserved,
        // and "entity" already fails the pattern.
        return if (RESERVED_NAMES.contains(className))
            ValidationInfo(MainResourceBundle.message("Validation.cuba.reservedName"), component)
        else null
    }

    fun validateCubaFqn(fqn: String, component: JComponent?): ValidationInfo? {
        // "com.a.Order" gives "Order"; with no dot the whole string is the class name.
        // Kotlin's substringAfterLast for StringUtil.substringAfterLast, which kotlin-compiler's StringUtil lacks
        val className = fqn.substringAfterLast(".")

        // The qualified-name check runs before the class-name check, so "com.a.Entity" passes it
        // and is then rejected as reserved.
        val nameHelper = PsiNameHelper.getInstance(project)
        if (!nameHelper.isQualifiedName(fqn))
            return ValidationInfo(MainResourceBundle.message("Validation.notQualifiedName"), component)

        return validateCubaClassName(className, component)
    }

    companion object {

        /**
         * The instance is the project-level service, so one exists per Project.
         */
        fun getInstance(project: Project) : ClassNameValidationService = project.service<ClassNameValidationService>()

        private val CLASS_NAME_PATTERN = Pattern.compile("\\b[A-Z]+[\\w\$]*")

        /**
         * The set holds the names listed below, such as MetaClass, the persistence annotation
         * names from AssociationOverride to Version, and Index; a class with any of these names is
         * refused.
         */
        private val RESERVED_NAMES = ImmutableSet.of(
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
        )
    }
}
