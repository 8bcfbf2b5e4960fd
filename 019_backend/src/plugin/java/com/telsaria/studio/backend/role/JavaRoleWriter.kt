/*
 * Writes an edited Role model back into the Java source of a role class, all inside one write
 * command. The @Role annotation attributes are brought in line first. Each group of access
 * annotations is then reconciled against the model: entity operations, entity attributes, specific
 * permissions, screen ids and screen components. Each pass matches existing annotations to model
 * entries, deletes stale ones, replaces changed ones with text rendered from an AnnotationModel,
 * and adds new ones to an overriding method obtained through getOrCreateMethod. The generated text
 * uses fully qualified names, so the command ends by shortening references and reorganising
 * imports.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.ed.annotation.AnnotationModel
import com.telsaria.studio.backend.ed.annotation.AnnotationModelBuilder
import com.telsaria.studio.backend.ed.annotation.AnnotationRenderer
import com.telsaria.studio.backend.ed.annotation.ArrayParameter
import com.telsaria.studio.backend.ed.annotation.ClassParameter
import com.telsaria.studio.backend.ed.annotation.JavaAnnotationRenderer
import com.telsaria.studio.backend.ed.annotation.ReferenceParameter
import com.telsaria.studio.backend.ed.annotation.StringParameter
import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.role.AttributeAccess.Modify
import com.telsaria.studio.backend.role.AttributeAccess.View
import com.telsaria.studio.backend.role.RoleAccessType.EntityAttributePermissions
import com.telsaria.studio.backend.role.RoleAccessType.EntityPermissions
import com.telsaria.studio.backend.role.RoleAccessType.ScreenComponentPermissions
import com.telsaria.studio.backend.role.RoleAccessType.ScreenPermissions
import com.telsaria.studio.backend.role.RoleAccessType.SpecificPermissions
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.lang.LanguageImportStatements
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiAnnotationMemberValue
import com.intellij.psi.PsiArrayInitializerMemberValue
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassObjectAccessExpression
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.util.PsiTreeUtil

/**
 * True when both collections hold the same distinct elements, regardless of order or repeats. For
 * example, [a, a, b] and [b, a] count as identical, so an unchanged annotation is not rewritten
 * just because it lists a value twice.
 */
private fun <T> Collection<T>.isIdenticalTo(operations: Collection<T>) =
    containsAll(operations) && operations.containsAll(this)

class JavaRoleWriter(private val project: Project) : RoleWriter {

    // Turns an AnnotationModel into Java annotation source text, which elementFactory then parses
    // into PSI with the target element as context.
    private val annotationRenderer: AnnotationRenderer = JavaAnnotationRenderer()

    private val elementFactory = project.service<PsiElementFactory>()

    private val entitySearch = project.service<EntitySearch>()

    // Resolved on first use, which happens only in commitStringEnumerationPermissions. The `!!`
    // and the cast throw if the registered parser for Java is missing or is not a JavaRoleParser.
    private val roleParser: JavaRoleParser by lazy {
        RoleParser.getInstance(project, JavaLanguage.INSTANCE)!! as JavaRoleParser
    }

    override fun commitRoleToPsi(role: Role, psiClass: PsiClass) {
        // All edits run in a single write command on the class's file; only the file lookup itself
        // needs a read action. The order matters: the passes insert fully qualified names, and the
        // two calls at the end shorten them afterwards.
        WriteCommandAction.writeCommandAction(psiClass.project, runReadAction { psiClass.containingFile }).run<RuntimeException> {
            commitRoleAnnotation(role, psiClass)

            commitEntityPermissions(role, psiClass)
            commitEntityAttributesPermissions(role, psiClass)
            commitStringEnumerationPermissions(psiClass, SpecificPermissions, "permissions", role.specificPermissions)
            commitStringEnumerationPermissions(psiClass, ScreenPermissions, "screenIds", role.screenIds)
            commitComponentPermissions(role, psiClass)

            // Generated annotations name classes, enum constants and annotation types by their
            // fqn; this turns them into short names and adds imports where needed.
            JavaCodeStyleManager.getInstance(project).shortenClassReferences(psiClass)
            // Each import processor registered for the file's language returns a Runnable from
            // processFile, which is run at once inside the same write command.
            LanguageImportStatements.INSTANCE
                    .forFile(psiClass.containingFile)
                    .map { it.processFile(psiClass.containingFile) }
                    .forEach { it.run() }
        }
    }

    // Keyed by screenId, so if two permissions share a screen id the last one wins. Entries with
    // empty deny, view and modify are dropped here, so their existing annotations fall into the
    // extra group and are deleted.
    private fun commitComponentPermissions(role: Role, psiClass: PsiClass) {
        val screenComponentPermissionsMap = role.screenComponentPermissions
                .associateBy { it.screenId }
                .filter { (_, v) ->
                    v.deny.isNotEmpty() || v.view.isNotEmpty() || v.modify.isNotEmpty()
                }

        // Pairs each existing component annotation with its declared screenId. Annotations that
        // yield no screenId are dropped by mapNotNull, so they are neither replaced nor deleted.
        val screenComponentAnnotations = getAccessAnnotations(psiClass, ScreenComponentPermissions)
                .mapNotNull { psiAnn ->
                    CubaAnnotationUtil.getDeclaredStringAttributeValue(psiAnn, "screenId")?.let { screenId ->
                        screenId  to psiAnn
                    }
                }

        // Annotations whose screen id is still in the model are rewritten; the rest no longer have
        // a permission and are removed.
        val (affectedAnnotations, extraAnnotations) = screenComponentAnnotations
                .partition { it.first in screenComponentPermissionsMap }

        extraAnnotations.forEach { (_, extraAnnotation) -> extraAnnotation.delete() }

        // Affected annotations are always re-rendered from the model and replaced, even if their
        // content already matches. Two annotations with the same screenId both receive the same
        // rendered content.
        affectedAnnotations.forEach { (screenId, annotation) ->
            val screenComponentPermission = screenComponentPermissionsMap.getValue(screenId)
            val psiAnnotation = elementFactory.createAnnotationFromText(
                    annotationRenderer.render(buildComponentPermissionAnnotationModel(screenComponentPermission)),
                    annotation
            )
            annotation.replace(psiAnnotation)
        }

        // Screen ids in the model that have no annotation yet. For example, with model ids {A, B}
        // and annotations for {A, C}: C is deleted, A is replaced and B is added here.
        val appearedPermissionIds = screenComponentPermissionsMap.keys - affectedAnnotations.map { it.first }

        if (appearedPermissionIds.isEmpty()) {
            return
        }

        // The access method is looked up or created only once there is at least one new annotation
        // to attach.
        val modifiersList = getOrCreateMethod(psiClass, ScreenComponentPermissions).modifierList

        appearedPermissionIds.forEach { permissionId ->
            val screenComponentPermission = screenComponentPermissionsMap.getValue(permissionId)

            val psiAnnotation = elementFactory.createAnnotationFromText(
                    annotationRenderer.render(buildComponentPermissionAnnotationModel(screenComponentPermission)),
                    psiClass
            )

            // A null anchor places the annotation at the start of the method's modifier list. Each
            // new annotation therefore lands before the ones added earlier.
            modifiersList.addAfter(psiAnnotation, null)
        }
    }

    // Reconciles annotations whose single array attribute lists plain strings. Values already
    // present stay where they are. Dropped values are removed from their annotation. Values not
    // yet present are appended to one annotation, or to a new one when none exists.
    @Suppress("SameParameterValue")
    private fun commitStringEnumerationPermissions(
            psiClass: PsiClass,
            accessType: RoleAccessType,
            attrName: String,
            allowPermissions: Collection<String>
    ) {
        // Starts as every wanted value and shrinks as values are found in existing annotations.
        // What remains must still be written somewhere.
        val possiblyExtraAllows = allowPermissions.toMutableList()
        val accessAnnotations = getAccessAnnotations(psiClass, accessType)

        // When nothing is allowed, every access annotation goes. An annotation nested in a
        // container is removed by deleting the container. The isValid filter skips siblings
        // already invalidated by that container deletion.
        if (possiblyExtraAllows.isEmpty()) {
            accessAnnotations
                .asSequence()
                .filter { it.isValid }
                .forEach { annotation ->
                    PsiTreeUtil.getParentOfType(annotation, PsiAnnotation::class.java, true)
                            ?.let { containerAnnotation ->
                                containerAnnotation.delete()
                            } ?: run {
                        annotation.delete()
                    }
                }

            return
        }

        val affectedAnnotations: MutableList<Pair<PsiAnnotation, Collection<String>>> = mutableListOf()

        // For each annotation, keep only values that are still wanted and not already claimed by
        // an earlier annotation. Annotations that lost a value are queued for rewrite with the
        // subset they keep. For example, with wanted [a, b, c], annotation {a, x} is queued as {a}
        // and annotation {b} is left untouched, which leaves [c].
        accessAnnotations.forEach { annotation ->
            val annotationAllows = roleParser.parseStringAttributes(annotation, attrName)

            val affectedAllows = annotationAllows.filter { it in possiblyExtraAllows }

            // Claimed values leave the pool, so a value repeated in a later annotation is treated
            // as dropped there and is written only once.
            possiblyExtraAllows.removeAll(affectedAllows)

            if (affectedAllows.size != annotationAllows.size) {
                affectedAnnotations.add(annotation to affectedAllows)
            }
        }

        // At least one affected annotation should exist
        // Add extra allows to them
        if (affectedAnnotations.isNotEmpty()) {
            // Leftover values are appended to the first queued annotation; in the example above it
            // becomes {a, c}. Moving it to the end of the queue does not change the outcome,
            // because each entry is rewritten independently.
            val (affectedAnnotation, affectedAllows) = affectedAnnotations.removeAt(0)
            affectedAnnotations.add(affectedAnnotation to (affectedAllows + possiblyExtraAllows))
        } else if (accessAnnotations.isNotEmpty()) {
            // No annotation lost values, so the first existing annotation is re-parsed and
            // re-rendered with its current values plus any leftovers.
            val affectedAnnotation = accessAnnotations[0]
            affectedAnnotations.add(affectedAnnotation to (roleParser.parseStringAttributes(affectedAnnotation, attrName) + possiblyExtraAllows))
        }
        // No affected annotations and extra allows is not empty. They need to be added to suitable method
        else if (possiblyExtraAllows.isNotEmpty()) {
            val psiMethod = getOrCreateMethod(psiClass, accessType)

            val psiAnnotation = elementFactory.createAnnotationFromText(
                    annotationRenderer.render(
                            AnnotationModelBuilder(accessType.annotationFqn)
                                    .add(attrName, ArrayParameter(possiblyExtraAllows.map { StringParameter(it) }))
                                    .build()
                    ),
                    psiClass
            )

            val modifierList = psiMethod.modifierList
            modifierList.addAfter(psiAnnotation, null)
        }

        // An annotation left with no values is deleted rather than rendered with an empty array;
        // the others are replaced wholesale.
        affectedAnnotations.forEach { (affectedAnnotation, allowAffected) ->
            if (allowAffected.isEmpty()) {
                affectedAnnotation.delete()
                return@forEach
            }

            val psiAnnotation = elementFactory.createAnnotationFromText(
                    annotationRenderer.render(
                            AnnotationModelBuilder(accessType.annotationFqn)
                                    .add(attrName, ArrayParameter(allowAffected.map { StringParameter(it) }))
                                    .build()
                    ),
                    psiClass
            )

            affectedAnnotation.replace(psiAnnotation)
        }

    }

    // Reconciles entity operation annotations. Each one is matched to a model entity by
    // entityClass or entityName. Unmatched annotations are deleted, matched ones are updated, and
    // entities with no annotation get a new one.
    private fun commitEntityPermissions(role: Role, psiClass: PsiClass) {
        val accessAnnotations = getAccessAnnotations(psiClass, EntityPermissions)

        // The enclosing container annotation, taken from the first access annotation only, is
        // captured before any deletion invalidates the children. It is checked for emptiness at
        // the end.
        val containerAnnotation = accessAnnotations
            .asSequence()
            .map { PsiTreeUtil.getParentOfType(it.parent, PsiAnnotation::class.java, true) }.firstOrNull()

        // Entities whose operation set is empty are removed here, so their annotations become
        // unmatched and are deleted below.
        val permissionByEntity = role.entityPermissions.associate {
            it.entity to it.operations
        }.filterValues {
            it.isNotEmpty()
        }

        // Entities with a null name are left out of the name index and can only be matched through
        // entityClass.
        val entityByName = permissionByEntity.keys.associateBy { it.name }.filterKeys { it != null }
        val entityByFqn = permissionByEntity.keys.associateBy { it.fqn }

        val handledEntities: MutableSet<Entity> = mutableSetOf()

        // entityClass wins when it resolves to an entity class. If it points to an entity that is
        // absent from the model, the annotation is deleted without trying entityName.
        accessAnnotations.forEach accessAnnBloop@{ psiAnnotation ->
            val targetEntityClass = psiAnnotation
                .getPsiClassAttribute("entityClass")
                ?.takeIf { targetClass -> MetadataUtil.isEntity(targetClass) }

            var targetEntity: Entity? = null

            if (targetEntityClass != null) {
                targetEntity = targetEntityClass.qualifiedName?.let { entityByFqn[it] }
                if (targetEntity == null) {
                    psiAnnotation.delete()
                    return@accessAnnBloop
                }
            }

            if (targetEntity == null) {
                // Reached when there is no usable entityClass. The literal name "*" is skipped, so
                // that annotation is neither updated nor counted as handled.
                val entityName = CubaAnnotationUtil.getDeclaredStringAttributeValue(psiAnnotation, "entityName")
                    // wildcard entity name is left as is
                    if (entityName == "*") return@accessAnnBloop
                    targetEntity = entityName?.let(entityByName::get)
            }

            if (targetEntity == null) {
                psiAnnotation.delete()
                return@accessAnnBloop
            }

            // getValue cannot fail here: targetEntity came from indexes built from the keys of
            // permissionByEntity.
            updateEntityOperationAnnotation(psiAnnotation, targetEntity, permissionByEntity.getValue(targetEntity))

            handledEntities.add(targetEntity)
        }

        // Model entities that no annotation matched; each gets a new annotation on the access
        // method.
        val appearedPermissions = (permissionByEntity.keys - handledEntities).map { entity ->
            entity to permissionByEntity.getValue(entity)
        }

        if (appearedPermissions.isNotEmpty()) {
            val psiMethod = getOrCreateMethod(psiClass, EntityPermissions)

            appearedPermissions.forEach { (entity, operations) ->
                val annotationModelBuilder = AnnotationModel.builder(EntityPermissions.annotationFqn)

                // A class literal is written only when the entity's class is found and its file
                // lies in the role class's resolve scope. Otherwise the entity is named by its
                // entity name, which is empty when the name is null.
                val canRefInEntityClass = entitySearch.findEntityPsiClass(entity)
                        ?.containingFile?.virtualFile
                        ?.let { psiClass.resolveScope.accept(it) } ?: false

                if (canRefInEntityClass) {
                    annotationModelBuilder.add("entityClass", ClassParameter(entity.fqn))
                } else {
                    annotationModelBuilder.add("entityName", entity.name ?: "")
                }

                annotationModelBuilder.add("operations", ArrayParameter(operations.map { ReferenceParameter(it.fqn) }))

                val psiAnnotation = elementFactory.createAnnotationFromText(
                    annotationRenderer.render(annotationModelBuilder.build()),
                    psiClass
                )

                psiMethod.modifierList.addAfter(psiAnnotation, null)
            }
        }

        // Once the loop may have deleted every child, an empty container annotation is removed as
        // well.
        if (containerAnnotation != null && getContainerChildAnnotations(containerAnnotation).isEmpty()) {
            containerAnnotation.delete()
        }
    }

    // Follows the same matching, deleting and adding scheme as commitEntityPermissions, but for
    // attribute view and modify lists. There is no "*" exception here: an entityName with no
    // matching entity leads to deletion.
    private fun commitEntityAttributesPermissions(role: Role, psiClass: PsiClass) {
        val accessAnnotations = getAccessAnnotations(psiClass, EntityAttributePermissions)

        val containerAnnotation = accessAnnotations
            .asSequence()
            .map { PsiTreeUtil.getParentOfType(it.parent, PsiAnnotation::class.java, true) }.firstOrNull()

        // An entity is kept when it has explicit attributes or either wildcard flag; otherwise its
        // annotations are deleted below.
        val permissionByEntity = role.entityAttributesPermissions.associateBy {
            it.entity
        }.filter { (_, permission) ->
            permission.modify.isNotEmpty() || permission.view.isNotEmpty() || permission.wildCardModify || permission.wildCardView
        }

        val entityByName = permissionByEntity.keys.associateBy { it.name }.filterKeys { it != null }
        val entityByFqn = permissionByEntity.keys.associateBy { it.fqn }

        val handledEntities: MutableSet<Entity> = mutableSetOf()
        accessAnnotations.forEach accessAnnBloop@{ psiAnnotation ->
            val targetEntityClass = psiAnnotation
                .getPsiClassAttribute("entityClass")
                ?.takeIf { targetClass -> MetadataUtil.isEntity(targetClass) }

            var targetEntity: Entity? = null

            if (targetEntityClass != null) {
                targetEntity = targetEntityClass.qualifiedName?.let { entityByFqn[it] }
                if (targetEntity == null) {
                    psiAnnotation.delete()
                    return@accessAnnBloop
                }
            }

            if (targetEntity == null) {
                targetEntity = CubaAnnotationUtil
                    .getDeclaredStringAttributeValue(psiAnnotation, "entityName")
                    ?.let(entityByName::get)
            }

            if (targetEntity == null) {
                psiAnnotation.delete()
                return@accessAnnBloop
            }

            updateEntityAttributeAccessAnnotation(psiAnnotation, permissionByEntity.getValue(targetEntity))

            handledEntities.add(targetEntity)
        }

        val appearedPermissions = (permissionByEntity.keys - handledEntities).map { entity ->
            entity to permissionByEntity.getValue(entity)
        }

        if (appearedPermissions.isNotEmpty()) {
            val psiMethod = getOrCreateMethod(psiClass, EntityAttributePermissions)

            appearedPermissions.forEach { (entity, operations) ->
                val annotationModelBuilder = AnnotationModel.builder(EntityAttributePermissions.annotationFqn)

                val canRefInEntityClass = entitySearch.findEntityPsiClass(entity)
                        ?.containingFile?.virtualFile
                        ?.let { psiClass.resolveScope.accept(it) } ?: false

                if (canRefInEntityClass) {
                    annotationModelBuilder.add("entityClass", ClassParameter(entity.fqn))
                } else {
                    annotationModelBuilder.add("entityName", entity.name ?: "")
                }

                (operations.modify + operations.wildCardModify.wildcardToAttrSet())
                    .takeIf { it.isNotEmpty() }
                    ?.also { annotationModelBuilder.add("modify", ArrayParameter(it.map { attr -> StringParameter(attr) })) }

                (operations.view + operations.wildCardView.wildcardToAttrSet())
                    .takeIf { it.isNotEmpty() }
                    ?.also { annotationModelBuilder.add("view", ArrayParameter(it.map { attr -> StringParameter(attr) })) }

                val psiAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(annotationModelBuilder.build()), psiClass)

                psiMethod.modifierList.addAfter(psiAnnotation, null)
            }
        }

        if (containerAnnotation != null && getContainerChildAnnotations(containerAnnotation).isEmpty()) {
            containerAnnotation.delete()
        }
    }

    // Rewrites one attribute annotation only when its view or modify lists differ from the model.
    // The local names are swapped relative to their contents: viewAttrSet holds the modify side
    // and modifyAttrSet the view side. Comparisons and output keep each set paired with its own
    // attribute.
    private fun updateEntityAttributeAccessAnnotation(
            prevAnnotation: PsiAnnotation,
            permission: EntityAttributesPermission
    ) {
        val prevViewAttrSet = EntityAttributesPermissionPsi.getAccessAttributes(prevAnnotation, View)
        val prevModifyAttrSet = EntityAttributesPermissionPsi.getAccessAttributes(prevAnnotation, Modify)

        val viewAttrSet = permission.modify + permission.wildCardModify.wildcardToAttrSet()
        val modifyAttrSet = permission.view + permission.wildCardView.wildcardToAttrSet()

        if (prevModifyAttrSet.isIdenticalTo(viewAttrSet) && prevViewAttrSet.isIdenticalTo(modifyAttrSet)) {
            return
        }

        // A previously declared entityName is kept. Only annotations that referenced the entity by
        // class are re-rendered with a class literal.
        val prevEntityDeclared = CubaAnnotationUtil.getDeclaredStringAttributeValue(prevAnnotation, "entityName")

        val annotationModelBuilder = AnnotationModel.builder(EntityAttributePermissions.annotationFqn)

        if (prevEntityDeclared != null) {
            annotationModelBuilder.add("entityName", prevEntityDeclared)
        } else {
            annotationModelBuilder.add("entityClass", ClassParameter(permission.entity.fqn))
        }

        if (viewAttrSet.isNotEmpty()) {
            annotationModelBuilder.add("modify", ArrayParameter(viewAttrSet.map { StringParameter(it) }))
        }

        if (modifyAttrSet.isNotEmpty()) {
            annotationModelBuilder.add("view", ArrayParameter(modifyAttrSet.map { StringParameter(it) }))
        }

        val updatedPsiAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(annotationModelBuilder.build()), prevAnnotation)

        prevAnnotation.replace(updatedPsiAnnotation)
    }

    // Skips the rewrite when the resolved operations already equal the model set. Otherwise it
    // re-renders the annotation with the same style of entity reference and the new operation
    // list.
    private fun updateEntityOperationAnnotation(prevAnnotation: PsiAnnotation, entity: Entity, operations: Set<EntityOperation>) {
        if (getOperationsSet(prevAnnotation).isIdenticalTo(operations)) {
            return
        }

        val prevEntityDeclared = CubaAnnotationUtil.getDeclaredStringAttributeValue(prevAnnotation, "entityName")

        val annotationModelBuilder = AnnotationModel.builder(EntityPermissions.annotationFqn)

        if (prevEntityDeclared != null) {
            annotationModelBuilder.add("entityName", prevEntityDeclared)
        } else {
            annotationModelBuilder.add("entityClass", ClassParameter(entity.fqn))
        }

        // Operations are written as fully qualified enum references; commitRoleToPsi shortens them
        // once all passes have run.
        annotationModelBuilder.add("operations", ArrayParameter(operations.map { ReferenceParameter(it.fqn) }))

        val updatedPsiAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(annotationModelBuilder.build()), prevAnnotation)

        prevAnnotation.replace(updatedPsiAnnotation)
    }

    // Uses the existing @Role annotation, or adds one. Nothing is written when the class has no
    // modifier list.
    private fun commitRoleAnnotation(role: Role, psiClass: PsiClass) {
        val psiRoleAnnotation = psiClass.getAnnotation("com.telsaria.cuba.security.app.role.annotation.Role") ?:
                psiClass.modifierList?.addAnnotation("com.telsaria.cuba.security.app.role.annotation.Role") ?: return

        setStringAnnotationAttribute(psiRoleAnnotation, "name", role.name)

        val psiIsDefaultAttribute = CubaAnnotationUtil.getBooleanAttributeValue(psiRoleAnnotation, "isDefault")

        // A missing isDefault counts as false. The attribute is touched only on a mismatch, and
        // false is expressed by removing it rather than writing `false`; isSuper below follows the
        // same rule.
        if (role.default != (psiIsDefaultAttribute == true)) {
            if (!role.default) {
                deleteAttribute(psiRoleAnnotation, "isDefault")
            } else {
                setAttributeValue(psiRoleAnnotation, "isDefault", "true")
            }
        }

        val psiIsSuperAttribute = CubaAnnotationUtil.getBooleanAttributeValue(psiRoleAnnotation, "isSuper")

        if (role.superRole != (psiIsSuperAttribute == true)) {
            if (!role.superRole) {
                deleteAttribute(psiRoleAnnotation, "isSuper")
            } else {
                setAttributeValue(psiRoleAnnotation, "isSuper", "true")
            }
        }

        // A null or "GENERIC_UI" scope is represented by the absence of the attribute; any other
        // value is written as a quoted string literal.
        if (role.securityScope != null && role.securityScope != "GENERIC_UI") {
            setAttributeValue(psiRoleAnnotation, "securityScope", "\"${role.securityScope}\"")
        } else {
            deleteAttribute(psiRoleAnnotation, "securityScope")
        }

        // The description passes emptyToNull, so an empty or null description removes the
        // attribute instead of writing an empty string.
        setStringAnnotationAttribute(psiRoleAnnotation, "description", role.description ?: "", true)
    }

    // Sets a string attribute from the text produced by splitOnLineBreaks. If the attribute
    // currently refers to a static final field, that field's initializer is rewritten instead, so
    // the annotation keeps pointing at the constant. That path is taken even for an empty value
    // with emptyToNull.
    private fun setStringAnnotationAttribute(
            roleAnnotation: PsiAnnotation,
            attributeName: String,
            value: String,
            emptyToNull: Boolean = false
    ) {
        val splitValue = value.splitOnLineBreaks()

        val psiSourceAttr = AnnotationUtil.findDeclaredAttribute(roleAnnotation, attributeName)?.value

        val psiVariableRef = psiSourceAttr as? PsiReferenceExpression
        if (psiVariableRef != null) {
            val psiVariable = (psiVariableRef.resolve() as? PsiField)

            val psiFinalStaticVariable = psiVariable
                    ?.takeIf {
                        it.hasModifierProperty(PsiModifier.FINAL) && it.hasModifierProperty(PsiModifier.STATIC)
                    }

            if (psiFinalStaticVariable != null) {
                val psiInitializer = elementFactory.createExpressionFromText(splitValue, roleAnnotation)
                psiFinalStaticVariable.initializer = psiInitializer
                return
            }
        }

        if (emptyToNull && value.isEmpty()) {
            deleteAttribute(roleAnnotation, attributeName)
        } else {
            setAttributeValue(roleAnnotation, attributeName, splitValue)
        }
    }

    // Returns the existing access method for this type, or generates an @Override that just
    // returns the super call. The return type is written fully qualified for later shortening.
    private fun getOrCreateMethod(psiClass: PsiClass, roleAccessType: RoleAccessType): PsiMethod {
        getAccessMethod(psiClass, roleAccessType)?.also { return it }

        val psiMethodString = """
        @java.lang.Override
        public ${roleAccessType.returnTypeFqn} ${roleAccessType.methodName}() {
            return super.${roleAccessType.methodName}();
        }
        """.trimIndent()

        val psiMethod = elementFactory.createMethodFromText(psiMethodString, psiClass)

        // The element returned by add is the one actually inserted into the class, so it is the
        // one whose modifier list callers may edit.
        return psiClass.add(psiMethod) as PsiMethod
    }

    // The value's parent is the name-value pair, so deleting it removes the whole `name = value`
    // entry. Nothing happens when the attribute is not declared.
    private fun deleteAttribute(annotation: PsiAnnotation, attributeName: String) {
        val psiValuePairOfAttribute = annotation.findDeclaredAttributeValue(attributeName)
        psiValuePairOfAttribute?.parent?.delete()
    }

    // valueText must already be valid Java expression source, such as `true` or a quoted literal.
    private fun setAttributeValue(annotation: PsiAnnotation, attributeName: String, valueText: String) {
        val psiNewValue = elementFactory.createExpressionFromText(valueText, annotation)
        annotation.setDeclaredAttributeValue(attributeName, psiNewValue as PsiAnnotationMemberValue)
    }

    companion object {
        /**
         * Accepts both the array form `operations = {A, B}` and the single form `operations = A`.
         * Any other value gives an empty set. References that do not resolve to an enum constant,
         * or that EntityOperation.fromPsi rejects, are silently dropped.
         */
        fun getOperationsSet(entityAccessAnnotation: PsiAnnotation): Set<EntityOperation> {
            val psiAttrValue = entityAccessAnnotation.findDeclaredAttributeValue("operations")

            val psiElements = when (psiAttrValue) {
                is PsiArrayInitializerMemberValue -> psiAttrValue.initializers.filterIsInstance<PsiReferenceExpression>()
                is PsiReferenceExpression -> listOf(psiAttrValue)
                else -> emptyList()
            }

            return psiElements
                .map { it.resolve() }
                .filterIsInstance<PsiEnumConstant>()
                .mapNotNull { EntityOperation.fromPsi(it) }
                .toSet()
        }

        /**
         * Prefers the entityClass literal when its type resolves to an entity class. The
         * entityName search runs lazily, only when the literal yields nothing.
         */
        fun getTargetEntityClass(psiAnnotation: PsiAnnotation): PsiClass? {
            val classFromClassDeclaration = lazy {
                val psiValue = psiAnnotation.findDeclaredAttributeValue("entityClass")
                val psiType = (psiValue as? PsiClassObjectAccessExpression)
                        ?.operand
                        ?.type

                (psiType as? PsiClassType)?.resolve()?.takeIf { MetadataUtil.isEntity(it) }
            }
            val classFromNameDeclaration = lazy {
                val entityName = CubaAnnotationUtil.getDeclaredStringAttributeValue(psiAnnotation, "entityName")
                if (entityName != null) EntitySearch.getInstance(psiAnnotation.project).find(entityName) else null
            }

            return classFromClassDeclaration.value ?: classFromNameDeclaration.value
        }
    }
}
