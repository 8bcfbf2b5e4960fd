/*
 * An IDE inspection that reports non-static fields of entity classes that have neither a
 * javax.persistence annotation nor MetaProperty, and attaches quick fixes chosen from the owning
 * entity's kind and the field's type. checkFile converts the file to UAST and passes each field of
 * each class in the UFile to collectProblems. collectProblems classifies the owner with
 * getEntityType, then tests the field with the reference and datatype predicates to pick the
 * fixes. Each qualifying field yields one problem; when no fix applies, the problem is still
 * reported with an empty fix list.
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

class EntityFieldWithoutAnnotation : SLocalInspectionTool() {

    companion object {
        private const val JAVAX_PERSISTENCE = "javax.persistence"
        private const val JAVA_COLLECTION_FQN = "java.util.Collection"
        private const val KT_COLLECTION_FQN = "kotlin.collections.Collection"
    }

    /**
     * Kind of the class that owns the field, as decided by getEntityType; it selects which fix
     * group collectProblems offers.
     */
    private enum class EntityType {
        Persistent,
        PersistentEmbedded,
        NotPersistent,
        Unsupported
    }

    /**
     * Returns null when the file has no UAST form; otherwise it returns an array, which may be
     * empty, since mapNotNull drops fields that need no report.
     */
    override fun checkFile(psiFile: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
        val uFile = psiFile.toUElement(UFile::class.java) ?: return null
        val sequence: Sequence<ProblemDescriptor> = uFile.classes.asSequence()
                .flatMap { it.fields.asSequence() }
                .mapNotNull { field ->
                    collectProblems(field, manager, isOnTheFly)
                }
        return sequence.toList().toTypedArray()
    }

    override fun getStaticDescription(): String {
        return CubaResourceBundle.message("cuba.inspection.nonPersistenceEntityField.staticDescription")
    }

    private fun collectProblems(field: UField,
                                manager: InspectionManager,
                                onTheFly: Boolean): ProblemDescriptor? {
        // The field was reached through its class's field list, so a containing class is assumed
        // to exist.
        val uClass = field.getContainingUClass()!!
        // The entity test has to come before EntityPsi.getInstance, so that non-entity classes are
        // never wrapped.
        if (!MetadataUtil.isEntity(uClass.javaPsi) || !isNeedsPersistenceAnnotation(field)) {
            return null
        }

        val entity = EntityPsi.getInstance(uClass.javaPsi)

        val entityType = getEntityType(entity)
        // A Persistent owner offers a different fix set for each field shape, an Unsupported owner
        // gets no fixes, and every branch yields an array, possibly empty.
        val fixs: Array<LocalQuickFix> = when (entityType) {
            EntityType.Persistent -> {
                when {
                    isEntitySingleReference(field) -> {
                        // An entity reference whose type is embeddable is offered only the
                        // embedded fix, not the association fixes.
                        val o2o = isEmbeddable(field)
                        when {
                            o2o ->
                                arrayOf(MakeFieldEmbeddedFix(field))

                            else -> arrayOf(
                                    AddManyToOneAssociationFix(field),
                                    AddOneToOneAssociationFix(field),
                                    MakeFieldOneToOneComposition(field),
                                    MakeFieldTransientFix(field)
                            )
                        }
                    }
                    // Reached only for types that are not single entity references, so a field is
                    // never matched as both.
                    isEntityCollectionReference(field) ->
                        arrayOf(
                                AddOneToManyAssociationFix(field),
                                AddOneToManyCompositionFix(field),
                                AddManyToManyAssociationFix(field),
                                MakeFieldTransientFix(field)
                        )

                    else -> {
                        // A plain field gets column or transient fixes only when its type matches
                        // a basic or custom datatype; any other type is still reported, with no
                        // fixes.
                        if (isJpaSupportedType(field)) {
                            arrayOf(
                                    MakeFieldColumnFix(field),
                                    MakeFieldTransientFix(field)
                            )
                        } else LocalQuickFix.EMPTY_ARRAY
                    }
                }
            }
            // In an embeddable, association fixes are offered only when the referenced class is
            // itself a Persistent entity, and no transient fix is offered in that case; all other
            // fields fall back to the datatype check.
            EntityType.PersistentEmbedded -> {
                when {
                    isPersistentEntityRef(field) ->
                        arrayOf(
                                AddManyToOneAssociationFix(field),
                                AddOneToOneAssociationFix(field)
                        )

                    else -> if (isJpaSupportedType(field)) {
                        arrayOf(
                                MakeFieldColumnFix(field),
                                MakeFieldTransientFix(field)
                        )
                    } else LocalQuickFix.EMPTY_ARRAY
                }
            }
            // A non-persistent meta class stores nothing in the database, so marking the field
            // transient is the only fix.
            EntityType.NotPersistent ->
                arrayOf(MakeFieldTransientFix(field))
            else -> LocalQuickFix.EMPTY_ARRAY
        }

        // The message includes the field name, and the source element is assumed non-null so that
        // the problem has a location.
        return createProblem(manager, field.sourcePsi!!, CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.nonPersistenceEntityField.description", field.name), onTheFly, *fixs)
    }

    // Non-static fields carrying neither a JPA annotation nor @MetaProperty
    private fun isNeedsPersistenceAnnotation(field: UField): Boolean {
        // Any annotation whose qualified name starts with the persistence package counts, so both
        // Column and Transient exempt the field; annotations with an unresolved name do not.
        return !field.isStatic && !field.uAnnotations.any {
            (it.qualifiedName?.startsWith(JAVAX_PERSISTENCE) == true) || (it.qualifiedName == "com.telsaria.chile.core.annotations.MetaProperty")
        }
    }

    /**
     * The order of the checks matters: an entity that has a table is Persistent even when it is
     * also embeddable. For example, an embeddable entity with no table that is not a meta class
     * gets Unsupported.
     */
    private fun getEntityType(entity: Entity): EntityType {
        return when {
            entity.table != null -> EntityType.Persistent
            entity.isEmbeddable && entity.isMetaClass -> EntityType.PersistentEmbedded
            !entity.isEmbeddable && entity.isMetaClass -> EntityType.NotPersistent
            else -> EntityType.Unsupported
        }
    }

    /**
     * The basic datatypes and the custom datatypes loaded for the project are resolved by name in
     * the libraries scope. The field qualifies when a value of any of these types can be assigned
     * to it. The custom datatypes are loaded again on every call.
     */
    private fun isJpaSupportedType(field: UField): Boolean {
        val project = field.javaPsi?.project ?: return false
        val scope = ProjectScope.getLibrariesScope(project)
        val basicSequence = Datatypes.BasicDatatype.values().asSequence()
        val customSequence = DatatypeManager.getInstance(project).loadAllCustomDatatypes().asSequence()
        return (basicSequence + customSequence).map {
            val psiType = PsiType.getTypeByName(it.fqn, project, scope)
            psiType
        }.any {
            field.type.isConvertibleFrom(it)
        }
    }

    private fun isEntitySingleReference(field: UField): Boolean {
        val fieldType = field.type
        return fieldType is PsiClassType && MetadataUtil.isEntity(fieldType.resolve())
    }

    private fun isPersistentEntityRef(field: UField): Boolean {
        // Primitive and array types are not class types, so they return false here.
        val fieldType = field.type as? PsiClassType ?: return false
        val pc = fieldType.resolve()
        if (!MetadataUtil.isEntity(pc)) {
            return false
        }
        // isEntity returned true, so the resolved class is assumed to be non-null.
        val entity = EntityPsi.getInstance(pc!!)

        val entityType = getEntityType(entity)

        // Runs the same classification on the referenced class, so references to embeddable or
        // non-persistent entities do not count.
        return entityType == EntityType.Persistent
    }

    private fun isEntityCollectionReference(field: UField): Boolean {
        val project = field.javaPsi?.project ?: return false
        val collectionType = PsiType.getTypeByName(JAVA_COLLECTION_FQN, project, ProjectScope.getLibrariesScope(project))
        val ktCollectionType = PsiType.getTypeByName(KT_COLLECTION_FQN, project, ProjectScope.getLibrariesScope(project))

        // The field's type has to accept the Java or the Kotlin Collection type, and the class
        // that AttributeUtil resolves from the field has to be an entity.
        return (field.type.isConvertibleFrom(collectionType) || field.type.isConvertibleFrom(ktCollectionType))
                && MetadataUtil.isEntity(AttributeUtil.getReferencedClass(field.javaPsi!! as PsiMember))
    }

    private fun isEmbeddable(field: UField): Boolean {
        val fieldType = field.type
        // The field's type has to resolve to a class that MetadataUtil considers embeddable.
        return fieldType is PsiClassType && MetadataUtil.isEmbeddable(fieldType.resolve())
    }

}
