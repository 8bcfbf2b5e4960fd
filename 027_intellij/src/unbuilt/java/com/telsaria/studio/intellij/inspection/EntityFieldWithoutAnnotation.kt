/*
 * Reports fields of entity classes that are neither static nor carry a javax.persistence or
 * MetaProperty annotation, and offers quick fixes that depend on the kind of entity and the
 * field's type. checkFile walks every field of the file's UAST classes and passes each one to
 * collectProblems. collectProblems filters the field, classifies the containing entity with
 * getEntityType, and then picks a fix set using the type predicates. Each flagged field produces
 * one descriptor. The inspection keeps no state between calls.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager
import com.telsaria.studio.backend.model.Datatypes
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.backend.util.AttributeUtil
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.inspection.fix.entity.AddManyToManyAssociationFix
import com.telsaria.studio.intellij.inspection.fix.entity.AddManyToOneAssociationFix
import com.telsaria.studio.intellij.inspection.fix.entity.AddOneToManyAssociationFix
import com.telsaria.studio.intellij.inspection.fix.entity.AddOneToManyCompositionFix
import com.telsaria.studio.intellij.inspection.fix.entity.AddOneToOneAssociationFix
import com.telsaria.studio.intellij.inspection.fix.entity.MakeFieldColumnFix
import com.telsaria.studio.intellij.inspection.fix.entity.MakeFieldEmbeddedFix
import com.telsaria.studio.intellij.inspection.fix.entity.MakeFieldOneToOneComposition
import com.telsaria.studio.intellij.inspection.fix.entity.MakeFieldTransientFix
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiType
import com.intellij.psi.search.ProjectScope
import org.jetbrains.uast.UField
import org.jetbrains.uast.UFile
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.toUElement

class EntityFieldWithoutAnnotation: LocalInspectionTool() {
    companion object {
        /**
         * Both names are resolved in the libraries scope, so collection fields declared in Java
         * and in Kotlin are recognised.
         */
        private const val JAVA_COLLECTION_FQN = "java.util.Collection"
        private const val KT_COLLECTION_FQN = "kotlin.collections.Collection"
    }

    /**
     * Classification of the field's owning entity, used only to choose which quick fixes accompany
     * the problem.
     */
    enum class EntityType {
        Persistent,
        PersistentEmbedded,
        NotPersistent,
        Unsupported
    }

    /**
     * Returns null when the file has no UAST form; otherwise returns an array, possibly empty,
     * holding one descriptor per reported field.
     */
    override fun checkFile(psiFile: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
        return psiFile.toUElement(UFile::class.java)?.let {
            it.classes.asSequence()
                    .flatMap { it.fields.asSequence() }
                    .mapNotNull { collectProblems(it, manager, isOnTheFly) }
                    .toList().toTypedArray()
        }
    }

    override fun getStaticDescription(): String {
        return CubaResourceBundle.message("cuba.inspection.nonPersistenceEntityField.staticDescription")
    }

    fun collectProblems(uField: UField, manager: InspectionManager, onTheFly: Boolean): ProblemDescriptor? {
        // The field was reached through a class in checkFile, so a containing class is asserted
        // rather than checked.
        val containingClass = uField.getContainingUClass()!!
        // Non-entity classes, static fields and fields that are already annotated produce no
        // problem.
        if (!MetadataUtil.isEntity(containingClass.javaPsi) || !isNeedsPersistenceAnnotation(uField)) {
            return null
        }

        val entityType = EntityPsi.getInstance(containingClass.javaPsi).let {
            getEntityType(it)
        }
        // Branch order matters: an entity-typed field is matched as a single reference before the
        // collection and basic-type checks, so a field typed as an embeddable entity gets only the
        // embedded fix.
        val quickFixes = when(entityType) {
            EntityType.Persistent -> {
                when {
                    isEntitySingleReference(uField) -> when {
                        isEmbeddable(uField) -> arrayOf(MakeFieldEmbeddedFix(uField))
                        else -> arrayOf(AddManyToOneAssociationFix(uField), AddOneToOneAssociationFix(uField), MakeFieldOneToOneComposition(uField), MakeFieldTransientFix(uField))
                    }
                    isEntityCollectionReference(uField) -> arrayOf(AddOneToManyAssociationFix(uField), AddOneToManyCompositionFix(uField), AddManyToManyAssociationFix(uField), MakeFieldTransientFix(uField))
                    isJpaSupportedType(uField) -> arrayOf(MakeFieldColumnFix(uField), MakeFieldTransientFix(uField))
                    else -> LocalQuickFix.EMPTY_ARRAY
                }
            }
            EntityType.PersistentEmbedded -> {
                when {
                    // In an embeddable entity, association fixes are offered only for references
                    // to Persistent entities; references to other entity kinds fall through to the
                    // basic-type check.
                    isPersistentEntityRef(uField) -> arrayOf(AddManyToOneAssociationFix(uField), AddOneToOneAssociationFix(uField))
                    isJpaSupportedType(uField) -> arrayOf(MakeFieldColumnFix(uField), MakeFieldTransientFix(uField))
                    else -> LocalQuickFix.EMPTY_ARRAY
                }
            }
            // A non-persistent meta class field can only be marked transient, whatever its type.
            EntityType.NotPersistent -> arrayOf(MakeFieldTransientFix(uField))
            else -> LocalQuickFix.EMPTY_ARRAY
        }

        // The problem is still reported with no fixes for Unsupported entities or unmatched field
        // types.
        return createProblem(manager, uField.sourcePsi!!, CubaResourceBundle.message("cuba.inspection.nonPersistenceEntityField.description", uField.name), onTheFly, *quickFixes)
    }

    // A non-static field needs an annotation unless it already has a JPA or @MetaProperty one
    private fun isNeedsPersistenceAnnotation(psiField:UField) : Boolean {
        if (psiField.isStatic) return false
        val annotations = psiField.annotations
        // An annotation whose qualified name is null does not match, so an unresolved annotation
        // does not exempt the field.
        return annotations.none { it.qualifiedName?.startsWith("javax.persistence") == true ||
                it.qualifiedName == "com.telsaria.chile.core.annotations.MetaProperty" }
    }

    private fun getEntityType(entity: Entity) : EntityType {
        return when {
            // The table check comes first, so an entity with a table counts as Persistent even if
            // it is also embeddable.
            entity.table != null -> EntityType.Persistent
            !entity.isEmbeddable && entity.isMetaClass -> EntityType.NotPersistent
            entity.isEmbeddable && entity.isMetaClass -> EntityType.PersistentEmbedded
            else -> EntityType.Unsupported
        }
    }

    private fun isJpaSupportedType(field: UField) : Boolean {
        // A field with no Java PSI never counts as a supported type.
        val project = field.javaPsi?.project ?: return false
        val scope = ProjectScope.getLibrariesScope(project)
        // The candidates are the built-in basic datatypes plus the project's custom datatypes,
        // each resolved by fully qualified name. The field matches if a value of any candidate
        // type can be assigned to the field's type.
        return Datatypes.BasicDatatype.values().asSequence()
                .plus(DatatypeManager.getInstance(project).loadAllCustomDatatypes())
                .map {
                    PsiType.getTypeByName(it.fqn, project, scope)
                }.any {
                    field.type.isConvertibleFrom(it)
                }
    }

    private fun isEntitySingleReference(field: UField) : Boolean {
        val fieldType = field.type
        if (fieldType !is PsiClassType) return false
        return MetadataUtil.isEntity(fieldType.resolve())
    }

    private fun isPersistentEntityRef(field: UField) : Boolean {
        // Non-class types such as primitives and arrays return false before any resolve.
        val fieldType = field.type as? PsiClassType ?: return false
        val owner = fieldType.resolve()
        if (MetadataUtil.isEntity(owner)) {
            val entity = EntityPsi.getInstance(owner!!)
            // A reference to an embeddable or non-persistent entity yields false here.
            return getEntityType(entity) == EntityType.Persistent
        }
        return false
    }

    private fun isEntityCollectionReference(field: UField) : Boolean {
        val project = field.javaPsi?.project ?: return false
        val javaCollectionType = PsiType.getTypeByName(JAVA_COLLECTION_FQN, project, ProjectScope.getLibrariesScope(project))
        val kotlinCollectionType = PsiType.getTypeByName(KT_COLLECTION_FQN, project, ProjectScope.getLibrariesScope(project))
        // The field qualifies when its type accepts a Java or Kotlin Collection value. The element
        // class that AttributeUtil reports then decides whether it is an entity collection.
        if (field.type.isConvertibleFrom(javaCollectionType) ||
                field.type.isConvertibleFrom(kotlinCollectionType)) {
            val klass = AttributeUtil.getReferencedClass(field.javaPsi as PsiMember)
            return MetadataUtil.isEntity(klass)
        }
        return false
    }

    private fun isEmbeddable(field: UField) : Boolean {
        val fieldType = field.type
        if (fieldType !is PsiClassType) return false
        // Reached only after isEntitySingleReference has matched, so it tells embeddable targets
        // apart from other entities.
        return MetadataUtil.isEmbeddable(fieldType.resolve())
    }
}
