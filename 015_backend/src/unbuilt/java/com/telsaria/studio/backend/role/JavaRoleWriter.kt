/*
 * Writes a Role model back into a Java role class as annotations, all inside one write command.
 * The class-level Role annotation is updated first. Entity, entity-attribute, specific, screen and
 * screen-component permissions follow, each living as annotations on an overriding accessor method
 * that is created when first needed. Each step reconciles existing annotations with the model:
 * annotations whose item is no longer assigned are deleted, changed ones are replaced by freshly
 * rendered text, and items with no annotation get a new one. Class references are then shortened
 * and imports optimized; the companion helpers also serve JavaRoleParser.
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
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.lang.LanguageImportStatements
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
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
import com.intellij.util.ThrowableRunnable

/**
 * Order and duplicates are ignored: [A, B, B] and [B, A] count as identical, but [A] and [A, B] do
 * not.
 */
private fun <T> Collection<T>.isIdenticalTo(operations: Collection<T>) =
    containsAll(operations) && operations.containsAll(this)

class JavaRoleWriter(
        private val project: Project
) : RoleWriter {

    private val annotationRenderer: AnnotationRenderer
            = JavaAnnotationRenderer()
    private val elementFactory: PsiElementFactory
            = project.service<PsiElementFactory>()
    private val entitySearch: EntitySearch
            = project.service<EntitySearch>()

    // Resolved lazily on first use; the cast requires the parser registered for JavaLanguage to be
    // a JavaRoleParser.
    private val roleParser by lazy {
        RoleParser.getInstance(project, JavaLanguage.INSTANCE) as JavaRoleParser
    }

    override fun commitRoleToPsi(role: Role, psiClass: PsiClass) {
        // The containing file is read under a read action and given to the write command as the
        // file it changes.
        val roleAnnotationElement = ApplicationManager.getApplication().runReadAction(Computable{ psiClass.containingFile })
        WriteCommandAction.writeCommandAction(psiClass.project, roleAnnotationElement).run<RuntimeException>(ThrowableRunnable<RuntimeException> {
            commitRoleAnnotation(role, psiClass)
            commitEntityPermissions(role, psiClass)
            commitEntityAttributesPermissions(role, psiClass)
            commitStringEnumerationPermissions(psiClass, RoleAccessType.SpecificPermissions, "permissions", role.specificPermissions)
            commitStringEnumerationPermissions(psiClass, RoleAccessType.ScreenPermissions, "screenIds", role.screenIds)
            commitComponentPermissions(role, psiClass)
            // Runs after every edit so that the fully qualified names the renderer writes, such as
            // java.lang.Override, become short names with imports.
            JavaCodeStyleManager.getInstance(project).shortenClassReferences(psiClass)
            // Each import optimizer for the file returns a Runnable, and each Runnable is run
            // straight away.
            LanguageImportStatements.INSTANCE.forFile(psiClass.containingFile).map { it.processFile(psiClass.containingFile) }.forEach { it.run() }
        })
    }

    // The generated override just returns super's value, so adding it changes no behaviour and
    // only gives the annotations a place to sit.
    private fun getOrCreateMethod(psiClass: PsiClass, roleAccessType: RoleAccessType): PsiMethod {
        val accessMethod = psiClass.getAccessMethod(roleAccessType)
        if (accessMethod != null) return accessMethod
        
        val accessMethodBody = """
            @java.lang.Override
            public ${roleAccessType.returnTypeFqn} ${roleAccessType.getMethodName()}() {
                return super.${roleAccessType.getMethodName()}();
            }
        """.trimIndent()
        val method = elementFactory.createMethodFromText(accessMethodBody, psiClass)
        // The element that add returns is the one now in the class, so it is returned rather than
        // the template method.
        return psiClass.add(method) as PsiMethod
    }

    private fun commitStringEnumerationPermissions(psiClass: PsiClass,
                                                   accessType: RoleAccessType,
                                                   attrName: String,
                                                   allowPermissions: Collection<String>) {

        // Permissions found in an existing annotation are removed from this mutable copy, so what
        // remains at the end is the set that has no annotation yet.
        val permissions = allowPermissions.toMutableList()
        
        val accessAnnotations = psiClass.getAccessAnnotations(accessType)

        // An empty list clears every access annotation; when one sits inside a container
        // annotation, the whole container is deleted instead.
        if (permissions.isEmpty()) {
            // isValid skips annotations that were already removed together with an earlier
            // container.
            accessAnnotations.asSequence().filter { it.isValid }.forEach {
                val psiAnnotation = PsiTreeUtil.getParentOfType(it, PsiAnnotation::class.java, true)
                if (psiAnnotation != null) {
                    psiAnnotation.delete()
                }
                else {
                    it.delete()
                }
            }
            return
        }

        val needToUpdate = mutableListOf<Pair<PsiAnnotation, Collection<String>>>()
        accessAnnotations.forEach {
            // Each annotation keeps only the values still allowed and is queued for a rewrite only
            // if it lost some. Example: annotation {a, b} with permissions [b, c] keeps [b], is
            // queued, and c stays in permissions.
            val attributes = roleParser.parseStringAttributes(it, attrName)
            val keptInAnnotation = attributes.filter { permissions.contains(it) }
            permissions.removeAll(keptInAnnotation)
            if (keptInAnnotation.size != attributes.size) {
                needToUpdate.add(it to keptInAnnotation)
            }
        }

        // permissions not found in any annotation are appended to the first annotation being rewritten
        if (needToUpdate.isNotEmpty()) {
            // The first queued entry is moved to the end with the leftovers added, so leftover [c]
            // and kept [b] give {b, c}; the other queued rewrites stay as they are.
            val (prevAnnotation, permissionsDelta) = needToUpdate.removeAt(0)
            needToUpdate.add(prevAnnotation to (permissionsDelta + permissions))
        }
        else if (accessAnnotations.isNotEmpty()) {
            // No annotation lost a value, so the leftovers are merged into the first annotation's
            // current values; with no leftovers it is rewritten with the same values.
            val annotation = accessAnnotations[0]
            val prevScreens = roleParser.parseStringAttributes(annotation, attrName)
            needToUpdate.add(annotation to (prevScreens + permissions))
        }
        else if (permissions.isNotEmpty()) {
            // No annotation exists yet, so one is placed on the accessor; addAfter with a null
            // anchor puts it at the start of the modifier list.
            val method = getOrCreateMethod(psiClass, accessType)
            val accessAnnotationBuilder = AnnotationModelBuilder(accessType.annotationFqn)
                    .add(attrName, ArrayParameter(permissions.map { StringParameter(it) }))
                    .build()
            val accessAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(accessAnnotationBuilder), psiClass)
            method.modifierList.addAfter(accessAnnotation, null)
        }

        // An annotation left with no values is deleted; otherwise it is replaced by one rendered
        // with only the values it keeps.
        needToUpdate.forEach { (prevAnnotation, permissionsDelta) ->
            if (permissionsDelta.isEmpty()) {
                prevAnnotation.delete()
                return@forEach
            }

            val accessAnnotationBuilder = AnnotationModelBuilder(accessType.annotationFqn)
                    .add(attrName, ArrayParameter(permissionsDelta.map { StringParameter(it) }))
                    .build()

            val newAccessAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(accessAnnotationBuilder), psiClass)

            prevAnnotation.replace(newAccessAnnotation)
        }
    }

    private fun commitEntityPermissions(role: Role, psiClass: PsiClass) {
        val entityPermissionAnnotations = psiClass.getAccessAnnotations(RoleAccessType.EntityPermissions)
        // The annotation enclosing the first entity annotation is remembered as the container, so
        // it can be removed at the end if it ends up empty.
        val containerAnnotation = entityPermissionAnnotations.asSequence()
                .map { PsiTreeUtil.getParentOfType(it.parent, PsiAnnotation::class.java, true) }
                .firstOrNull()

        // Entities with an empty operation set count as unassigned, so their annotations are
        // deleted below.
        val assignedEntityPermissionsMap = role.entityPermissions.associate { it.entity to it.operations }
                .filterValues { it.isNotEmpty() }

        // Annotations name their entity either by name or by class; entities without a name are
        // left out of the name map.
        val entityMapByName = assignedEntityPermissionsMap.keys.associateBy { it.name }.filterKeys { it != null }
        val entityMapByFqn = assignedEntityPermissionsMap.keys.associateBy { it.fqn }

        val idleEntities = mutableSetOf<Entity>()
        entityPermissionAnnotations.forEach { psiAnnotation ->
            var targetEntity: Entity? = null
            val entityClassAttrValue = psiAnnotation.getPsiClassAttribute("entityClass")
            // An entityClass that is an entity decides the match on its own: if that entity is not
            // assigned, the annotation is deleted even when it also has an entityName.
            if (entityClassAttrValue != null && MetadataUtil.isEntity(entityClassAttrValue)) {
                targetEntity = entityClassAttrValue.qualifiedName?.let { entityMapByFqn[it] }
                if (targetEntity == null) {
                    psiAnnotation.delete()
                    return@forEach
                }
            }

            if (targetEntity == null) {
                val entityNameAttrValue = AnnotationUtil.getDeclaredStringAttributeValue(psiAnnotation, "entityName")
                // An annotation whose entityName is the wildcard is left untouched.
                if (entityNameAttrValue == "*") return@forEach
                if (entityNameAttrValue != null) targetEntity = entityMapByName[entityNameAttrValue]
            }

            // Neither attribute matched an assigned entity, so the annotation goes.
            if (targetEntity == null) {
                psiAnnotation.delete()
                return@forEach
            }

            // targetEntity always comes from a map built from the assigned keys, so getValue finds
            // it.
            updateEntityOperationAnnotation(psiAnnotation, targetEntity, assignedEntityPermissionsMap.getValue(targetEntity))

            // Records entities that already have an annotation, so none is added for them below.
            idleEntities.add(targetEntity)
        }

        // Assigned entities that no annotation covers, each with its operations. Example: assigned
        // {E1, E2} with only E1 annotated gives [E2 to its operations].
        val undefinedEntities = (assignedEntityPermissionsMap.keys - idleEntities).map { it to assignedEntityPermissionsMap.getValue(it) }

        if (undefinedEntities.isNotEmpty()) {
            val method = getOrCreateMethod(psiClass, RoleAccessType.EntityPermissions)

            undefinedEntities.forEach { (entity, operations) ->
                val builder = AnnotationModel.builder(RoleAccessType.EntityPermissions.annotationFqn)
                val entityClass = entitySearch.findEntityPsiClass(entity)
                // the class can be referenced only if it is visible from the role class
                val isClassMappable = entityClass?.containingFile?.virtualFile?.let { psiClass.resolveScope.accept(it) } ?: false
                if (isClassMappable) {
                    builder.add("entityClass", ClassParameter(entity.fqn))
                }
                else {
                    // Falls back to the entity name; an entity with no name is written with an
                    // empty string.
                    builder.add("entityName", entity.name ?: "")
                }

                // Each operation is written as a reference to its fully qualified name.
                builder.add("operations", ArrayParameter(operations.map { ReferenceParameter(it.fqn) }))
                val annotationModel = builder.build()
                val createdPsiAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(annotationModel), psiClass)
                method.modifierList.addAfter(createdPsiAnnotation, null)
            }
        }

        // The container is removed only when it reports no child annotations left after the
        // deletions above.
        if (containerAnnotation != null && containerAnnotation.getContainerChildAnnotations().isEmpty()) {
            containerAnnotation.delete()
        }
    }

    private fun commitEntityAttributesPermissions(role: Role, psiClass: PsiClass) {
        val entityAttributeAccessAnnotations = psiClass.getAccessAnnotations(RoleAccessType.EntityAttributePermissions)
        val containerAnnotation = entityAttributeAccessAnnotations.asSequence()
                .map { PsiTreeUtil.getParentOfType(it.parent, PsiAnnotation::class.java, true) }
                .firstOrNull()

        // An entity stays assigned if it has any modify or view attribute or either wildcard flag;
        // all others lose their annotations.
        val assignedEntityPermissionsMap = role.entityAttributesPermissions.associateBy { it.entity }
                .filterValues { it.modify.isNotEmpty() || it.view.isNotEmpty() || it.wildCardModify || it.wildCardView }

        val entityMapByName = assignedEntityPermissionsMap.keys.associateBy { it.name }.filterKeys { it != null }
        val entityMapByFqn = assignedEntityPermissionsMap.keys.associateBy { it.fqn }

        val idleEntities = mutableSetOf<Entity>()
        entityAttributeAccessAnnotations.forEach { psiAnnotation ->
            var targetEntity: Entity? = null
            val entityClassAttrValue = psiAnnotation.getPsiClassAttribute("entityClass")
            if (entityClassAttrValue != null && MetadataUtil.isEntity(entityClassAttrValue)) {
                targetEntity = entityClassAttrValue.qualifiedName?.let { entityMapByFqn[it] }
                if (targetEntity == null) {
                    psiAnnotation.delete()
                    return@forEach
                }
            }

            if (targetEntity == null) {
                // No wildcard name is skipped here, so an entityName that matches no assigned
                // entity has its annotation deleted below.
                val entityNameAttrValue = AnnotationUtil.getDeclaredStringAttributeValue(psiAnnotation, "entityName")
                if (entityNameAttrValue != null) targetEntity = entityMapByName[entityNameAttrValue]
            }

            if (targetEntity == null) {
                psiAnnotation.delete()
                return@forEach
            }

            // getValue finds the entity because targetEntity always comes from one of the maps
            // built from the assigned keys.
            updateEntityAttributeAccessAnnotation(psiAnnotation, assignedEntityPermissionsMap.getValue(targetEntity))

            idleEntities.add(targetEntity)
        }

        // Assigned entities with no annotation yet, paired with their attribute permissions.
        val undefinedEntities = (assignedEntityPermissionsMap.keys - idleEntities).map { it to assignedEntityPermissionsMap.getValue(it) }

        if (undefinedEntities.isNotEmpty()) {
            val method = getOrCreateMethod(psiClass, RoleAccessType.EntityAttributePermissions)

            undefinedEntities.forEach { (entity, permission) ->
                val builder = AnnotationModel.builder(RoleAccessType.EntityAttributePermissions.annotationFqn)
                val entityClass = entitySearch.findEntityPsiClass(entity)
                // the class can be referenced only if it is visible from the role class
                val isClassMappable = entityClass?.containingFile?.virtualFile?.let { psiClass.resolveScope.accept(it) } ?: false
                if (isClassMappable) {
                    builder.add("entityClass", ClassParameter(entity.fqn))
                }
                else {
                    builder.add("entityName", entity.name ?: "")
                }

                // The explicit modify attributes are merged with whatever wildcardToAttrSet
                // returns for the modify flag.
                val modifyAttributes = permission.modify + permission.wildCardModify.wildcardToAttrSet()

                // Empty lists are left out, so the new annotation carries only modify or view
                // lists that have entries.
                if (modifyAttributes.isNotEmpty()) {
                    builder.add("modify", ArrayParameter(modifyAttributes.map { StringParameter(it) }))
                }

                val viewAttributes = permission.view + permission.wildCardView.wildcardToAttrSet()

                if (viewAttributes.isNotEmpty()) {
                    builder.add("view", ArrayParameter(viewAttributes.map { StringParameter(it) }))
                }

                val annotationModel = builder.build()
                val createdPsiAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(annotationModel), psiClass)
                method.modifierList.addAfter(createdPsiAnnotation, null)
            }
        }

        if (containerAnnotation != null && containerAnnotation.getContainerChildAnnotations().isEmpty()) {
            containerAnnotation.delete()
        }
    }

    // Rewrites the annotation only when its modify or view set differs from the model. An existing
    // entityName form is kept; otherwise entityClass is written.
    private fun updateEntityAttributeAccessAnnotation(prevAnnotation: PsiAnnotation, permission: EntityAttributesPermission) {
        val prevViewAttributes = EntityAttributesPermissionPsi.getAccessAttributes(prevAnnotation, AttributeAccess.View)
        val prevModifyAttributes = EntityAttributesPermissionPsi.getAccessAttributes(prevAnnotation, AttributeAccess.Modify)

        val currentModifyAttributes = permission.modify + permission.wildCardModify.wildcardToAttrSet()
        val currentViewAttributes = permission.view + permission.wildCardView.wildcardToAttrSet()

        // Order is ignored, so [a, b] against [b, a] leaves the annotation as it is.
        if (prevModifyAttributes.isIdenticalTo(currentModifyAttributes)
                && prevViewAttributes.isIdenticalTo(currentViewAttributes)) {
            return
        }

        val entityName = AnnotationUtil.getDeclaredStringAttributeValue(prevAnnotation, "entityName")

        val builder = AnnotationModel.builder(RoleAccessType.EntityAttributePermissions.annotationFqn)
        if (entityName != null) {
            builder.add("entityName", entityName)
        }
        else {
            builder.add("entityClass", ClassParameter(permission.entity.fqn))
        }

        if (currentModifyAttributes.isNotEmpty()) {
            builder.add("modify", ArrayParameter(currentModifyAttributes.map { StringParameter(it) }))
        }
        if (currentViewAttributes.isNotEmpty()) {
            builder.add("view", ArrayParameter(currentViewAttributes.map { StringParameter(it) }))
        }

        val newAnnotationModel = builder.build()
        // Rendered in the context of the old annotation, which it then replaces in place.
        val newAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(newAnnotationModel), prevAnnotation)

        prevAnnotation.replace(newAnnotation)
    }

    // Rewrites the annotation only when its operation set differs from the model, keeping an
    // existing entityName form or otherwise writing entityClass.
    private fun updateEntityOperationAnnotation(prevAnnotation: PsiAnnotation, entity: Entity, operations: Set<EntityOperation>) {
        val prevOperationSet = getOperationsSet(prevAnnotation)
        if (prevOperationSet.isIdenticalTo(operations)) return

        val entityName = AnnotationUtil.getDeclaredStringAttributeValue(prevAnnotation, "entityName")

        val builder = AnnotationModel.builder(RoleAccessType.EntityPermissions.annotationFqn)
        if (entityName != null) {
            builder.add("entityName", entityName)
        }
        else {
            builder.add("entityClass", ClassParameter(entity.fqn))
        }

        builder.add("operations", ArrayParameter(operations.map { ReferenceParameter(it.fqn) }))

        val newAnnotationModel = builder.build()
        val newAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(newAnnotationModel), prevAnnotation)

        prevAnnotation.replace(newAnnotation)
    }

    private fun commitComponentPermissions(role: Role, psiClass: PsiClass) {
        // Screens with no deny, view or modify entries count as unassigned, so their annotations
        // are deleted.
        val permissions = role.screenComponentPermissions.associateBy { it.screenId }
                .filterValues { it.deny.isNotEmpty() || it.view.isNotEmpty() || it.modify.isNotEmpty() }

        val componentPermissionAnnotations = psiClass.getAccessAnnotations(RoleAccessType.ScreenComponentPermissions)
        // Annotations without a declared screenId are left alone; the rest are split into assigned
        // screens (first) and unassigned ones (second).
        val currentAssignment = componentPermissionAnnotations
                .mapNotNull {
                    val screenId = AnnotationUtil.getDeclaredStringAttributeValue(it, "screenId") ?: return@mapNotNull null
                    screenId to it
                }
                .partition { permissions.containsKey(it.first) }

        val toDelete = currentAssignment.second
        val toUpdate = currentAssignment.first

        toDelete.forEach {
            it.second.delete()
        }

        // Every matched annotation is re-rendered from the model, even when its content has not
        // changed.
        toUpdate.forEach {
            val (screenId, prevAnnotation) = it
            val builderModel = buildComponentPermissionAnnotationModel(permissions.getValue(screenId))

            val newPsiAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(builderModel), prevAnnotation)

            prevAnnotation.replace(newPsiAnnotation)
        }

        // Assigned screens with no annotation. Example: assigned {s1, s2} with only s1 annotated
        // gives {s2}.
        val toAdd = permissions.keys - toUpdate.map { it.first }

        if (toAdd.isEmpty()) return

        // The accessor is created only here, once it is known that something has to be added.
        val method = getOrCreateMethod(psiClass, RoleAccessType.ScreenComponentPermissions)
        toAdd.forEach {
            val builderModel = buildComponentPermissionAnnotationModel(permissions.getValue(it))
            val newPsiAnnotation = elementFactory.createAnnotationFromText(annotationRenderer.render(builderModel), psiClass)
            method.modifierList.addAfter(newPsiAnnotation, null)
        }
    }
    
    private fun commitRoleAnnotation(role: Role, psiClass: PsiClass) {
        // Adds the Role annotation when it is missing, and returns with no changes if the class
        // has no modifier list.
        val roleAnnotation = psiClass.getAnnotation("com.telsaria.cuba.security.app.role.annotation.Role")
                ?: psiClass.modifierList?.addAnnotation("com.telsaria.cuba.security.app.role.annotation.Role") ?: return

        setStringAnnotationAttribute(roleAnnotation, "name", role.name)

        // A missing isDefault counts as false, and the annotation is touched only when that
        // differs from the model: true is written, while false removes the attribute.
        if (role.default != (AnnotationUtil.getBooleanAttributeValue(roleAnnotation, "isDefault") == true)) {
            if (role.default) {
                roleAnnotation.setAttributeValue("isDefault", "true")
            }
            else {
                roleAnnotation.deleteAttribute("isDefault")
            }
        }

        if (role.superRole != (AnnotationUtil.getBooleanAttributeValue(roleAnnotation, "isSuper") == true)) {
            if (role.superRole) {
                roleAnnotation.setAttributeValue("isSuper", "true")
            }
            else {
                roleAnnotation.deleteAttribute("isSuper")
            }
        }

        val securityScope = role.securityScope
        // Both null and GENERIC_UI remove the attribute; any other scope is written as a quoted
        // string literal.
        if (securityScope != null && securityScope != "GENERIC_UI") {
            roleAnnotation.setAttributeValue("securityScope", "\"$securityScope\"")
        }
        else {
            roleAnnotation.deleteAttribute("securityScope")
        }

        // A null or empty description removes the attribute instead of writing an empty string.
        setStringAnnotationAttribute(roleAnnotation, "description", role.description ?: "", emptyToNull = true)
    }

    private fun setStringAnnotationAttribute(roleAnnotation: PsiAnnotation, attributeName: String, value: String, emptyToNull: Boolean = false) {
        // The value goes through splitOnLineBreaks and is later parsed as a Java expression, so
        // the result has to be valid expression text.
        val valueToSet = splitOnLineBreaks(value)
        val prevValue = AnnotationUtil.findDeclaredAttribute(roleAnnotation, attributeName)?.value

        // a value taken from a static final constant is written into the constant itself
        if (prevValue is PsiReferenceExpression) {
            val constant = prevValue.resolve()
            // Only a static final field is rewritten; any other reference falls through and the
            // attribute itself gets the new value.
            if (constant is PsiField && constant.hasModifierProperty(PsiModifier.FINAL) && constant.hasModifierProperty(PsiModifier.STATIC)) {
                val newExpression = elementFactory.createExpressionFromText(valueToSet, roleAnnotation)
                // This return comes before the emptyToNull check, so an empty description is still
                // written into the constant.
                constant.initializer = newExpression
                return
            }
        }

        if (emptyToNull && value.isEmpty()) {
            roleAnnotation.deleteAttribute(attributeName)
        }
        else {
            roleAnnotation.setAttributeValue(attributeName, valueToSet)
        }
    }

    private fun PsiAnnotation.deleteAttribute(attributeName: String) {
        // Deletes the name-value pair, which is the value's parent; an attribute that is missing
        // is ignored.
        findDeclaredAttributeValue(attributeName)?.parent?.delete()
    }

    private fun PsiAnnotation.setAttributeValue(attributeName: String, value: String) {
        // The text is parsed as an expression in this annotation's context, so callers pass
        // literal source such as true or a quoted string.
        val newAttrValue = elementFactory.createExpressionFromText(value, this)
        setDeclaredAttributeValue(attributeName, newAttrValue as PsiAnnotationMemberValue)
    }

    companion object {
        /**
         * operations may be an array or a single reference. Each reference is resolved, and only
         * enum constants that EntityOperation.fromPsi maps are kept. Example: an array of three
         * references where one resolves to a plain field gives at most two operations.
         */
        fun getOperationsSet(entityAccessAnnotation: PsiAnnotation): Set<EntityOperation> {
            val operations = when (val allowParameter = entityAccessAnnotation.findDeclaredAttributeValue("operations")) {
                is PsiArrayInitializerMemberValue -> {
                    allowParameter.initializers.filterIsInstance<PsiReferenceExpression>()
                }
                is PsiReferenceExpression -> listOf(allowParameter)
                else -> emptyList()
            }.map { it.resolve() }.filterIsInstance<PsiEnumConstant>().mapNotNull { EntityOperation.fromPsi(it) }
            return operations.toSet()
        }

        fun getTargetEntityClass(psiAnnotation: PsiAnnotation): PsiClass? {
            // Taken only from a class literal whose type resolves to an entity class.
            val classFromClassDeclaration by lazy {
                val entityClassAttrValue = psiAnnotation.findDeclaredAttributeValue("entityClass")
                (entityClassAttrValue as? PsiClassObjectAccessExpression)?.let { (it.operand.type as? PsiClassType)?.resolve() }
                        ?.takeIf { MetadataUtil.isEntity(it) }
            }
            val classFromNameDeclaration by lazy {
                val entityNameAttrValue = AnnotationUtil.getDeclaredStringAttributeValue(psiAnnotation, "entityName")
                if (entityNameAttrValue != null) EntitySearch.getInstance(psiAnnotation.project).find(entityNameAttrValue) else null
            }

            // The lazy delegates mean the EntitySearch name lookup runs only when the entityClass
            // literal gives no entity class.
            return classFromClassDeclaration ?: classFromNameDeclaration
        }
    }
}
