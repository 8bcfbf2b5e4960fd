/*
 * Writes an in-memory role model back into the Kotlin source of its role class, editing
 * annotations in place rather than regenerating the file. commitRoleToPsi opens one write command
 * and runs one commit step per kind of permission. Each step follows the same pattern. First it
 * finds the matching no-argument method and gathers that method's single and container-nested
 * permission annotations. It then updates the annotations that match the model, deletes the ones
 * that don't, and appends new nested annotations for whatever is left. Missing methods, container
 * annotations and argument lists are created on demand, and type references are shortened after
 * insertion.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.ed.annotation.AnnotationModel
import com.telsaria.studio.backend.ed.annotation.AnnotationModelBuilder
import com.telsaria.studio.backend.ed.annotation.ArrayParameter
import com.telsaria.studio.backend.ed.annotation.BooleanParameter
import com.telsaria.studio.backend.ed.annotation.ClassParameter
import com.telsaria.studio.backend.ed.annotation.KotlinAnnotationRenderer
import com.telsaria.studio.backend.ed.annotation.ReferenceParameter
import com.telsaria.studio.backend.ed.annotation.StringParameter
import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.kotlin.addOrReplaceArgument
import com.telsaria.studio.backend.kotlin.deleteAnnotation
import com.telsaria.studio.backend.kotlin.findAnnotation
import com.telsaria.studio.backend.kotlin.findArgument
import com.telsaria.studio.backend.kotlin.findArguments
import com.telsaria.studio.backend.kotlin.findDeclaredClassArgument
import com.telsaria.studio.backend.kotlin.findDeclaredStringArgument
import com.telsaria.studio.backend.kotlin.removeArgument
import com.telsaria.studio.backend.kotlin.returnType
import com.telsaria.studio.backend.kotlin.shortenReferences
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.nj2k.postProcessing.resolve
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.psi.getOrCreateBody
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

/**
 * commitRoleToPsi is the only public entry point. Every other member is a helper that it reaches,
 * directly or indirectly, inside the same write command.
 */
class KtRoleWriter(project: Project) : RoleWriter {

    /**
     * Builds every PSI fragment that this class inserts: annotation entries, call arguments,
     * expressions, functions and newlines.
     */
    private val elementFactory = KtPsiFactory(project)
    private val annotationRenderer = KotlinAnnotationRenderer()
    /**
     * Parser used to read the operations currently written on an entity permission annotation, so
     * updateEntityOperations can skip rewrites that change nothing.
     */
    private val ktRoleParser = project.service<KtRoleParser>()
    private val entitySearch = project.service<EntitySearch>()
    /**
     * Resolved lazily on first use, through RoleParser.getInstance and a cast. It only serves
     * commitStringPermissions, which uses it to read the string list already stored in an
     * annotation.
     */
    private val roleParser by lazy { RoleParser.getInstance(project, KotlinLanguage.INSTANCE) as KtRoleParser }

    override fun commitRoleToPsi(role: Role, psiClass: PsiClass) {
        // The PsiClass may be a light wrapper, so its navigation element is taken as the Kotlin
        // declaration. The cast fails with a ClassCastException when that element is not a Kotlin
        // class or object.
        val ktRole = runReadAction { psiClass.navigationElement as KtClassOrObject }

        // All edits share one write command scoped to the role's file, so the whole commit
        // applies, and undoes, as a single command.
        WriteCommandAction.writeCommandAction(psiClass.project, ktRole.containingFile).run<RuntimeException> {
            commitRoleAnnotation(role, ktRole)

            commitEntityPermissions(role, ktRole)
            commitEntityAttributesPermissions(role, ktRole)
            commitStringPermissions(ktRole, RoleAccessType.SpecificPermissions, "permissions", role.specificPermissions)
            commitStringPermissions(ktRole, RoleAccessType.ScreenPermissions, "screenIds", role.screenIds)
            commitComponentPermissions(role, ktRole)
        }
    }

    private fun commitComponentPermissions(role: Role, ktRole: KtClassOrObject) {
        // associateBy keeps the last entry per screenId, so duplicate screen entries in the model
        // collapse to one.
        val componentPermissions = role.screenComponentPermissions.associateBy { it.screenId }
        // A screen with no deny, view or modify entries is treated as absent, so any annotation
        // already written for it gets removed.
        val filteredComponentPermissions = componentPermissions.filterValues {
            it.deny.isNotEmpty() || it.view.isNotEmpty() || it.modify.isNotEmpty()
        }

        val existingComponentAnnotations = mutableListOf<KtCallElement>()
        val annotationContainer = collectAnnotationsInto(ktRole, RoleAccessType.ScreenComponentPermissions, existingComponentAnnotations)

        // Deleting the container first invalidates the annotations nested in it. The isValid
        // filter then leaves only the standalone single annotation to delete.
        if (filteredComponentPermissions.isEmpty()) {
            annotationContainer?.delete()
            existingComponentAnnotations
                    .filter { it.isValid }
                    .forEach { it.delete() }
            return
        }

        // Match annotations to permissions
        val screenIdToAnnotation = existingComponentAnnotations.mapNotNull { annotation ->
            annotation.findDeclaredStringArgument("screenId")?.let {
                it to annotation
            }
        }
        val (annotationsToUpdate, annotationsToRemove) =
                screenIdToAnnotation.partition { (screenId, _) -> filteredComponentPermissions.containsKey(screenId) }

        // These annotations name screens with no remaining component permissions.
        annotationsToRemove.forEach { it.second.deleteAnnotation() }

        // Each of the three lists is rewritten when non-empty and its argument dropped when empty.
        // For example, a screen with view = {"a"} and nothing else ends up with only view = ["a"].
        annotationsToUpdate.forEach { (screenId, annotation) ->
            val componentPermission = filteredComponentPermissions.getValue(screenId)
            if (componentPermission.deny.isNotEmpty()) {
                addOrReplaceStringListParameter(annotation, componentPermission.deny, "deny")
            } else annotation.removeArgument("deny")

            if (componentPermission.view.isNotEmpty()) {
                addOrReplaceStringListParameter(annotation, componentPermission.view, "view")
            } else annotation.removeArgument("view")

            if (componentPermission.modify.isNotEmpty()) {
                addOrReplaceStringListParameter(annotation, componentPermission.modify, "modify")
            } else annotation.removeArgument("modify")
        }

        // Screens already covered by an updated annotation are subtracted, so each remaining
        // screen gets exactly one new nested annotation.
        val screenIdsToAdd = filteredComponentPermissions.keys - annotationsToUpdate.map { it.first }
        if (screenIdsToAdd.isEmpty()) return

        val annotation = getOrCreateContainerAnnotation(ktRole, RoleAccessType.ScreenComponentPermissions)
        val valueArgumentList = getOrCreateValueArgumentList(annotation)

        screenIdsToAdd.forEach { screenId ->
            val componentPermission = filteredComponentPermissions.getValue(screenId)
            val annotationModel = buildComponentPermissionAnnotationModel(componentPermission)

            // Drops the first character of the rendered annotation so it can be added as an
            // argument of the container, since Kotlin writes nested annotations without '@'.
            val annotationString = annotationRenderer.render(annotationModel).substring(1)
            addArgument(valueArgumentList, elementFactory.createArgument(annotationString))
        }
    }

    private fun commitStringPermissions(
        ktRole: KtClassOrObject,
        roleAccessType: RoleAccessType,
        attrName: String,
        permissions: Collection<String>
    ) {
        // A mutable copy that shrinks as existing annotations claim permissions; whatever survives
        // is still unwritten.
        val permissionsToCreate = permissions.toMutableList()

        val permissionsAnnotations = mutableListOf<KtCallElement>()
        val annotationContainer = collectAnnotationsInto(ktRole, roleAccessType, permissionsAnnotations)

        // An empty model removes both the container and any standalone annotation, the same way
        // the component-permission step does.
        if (permissionsToCreate.isEmpty()) {
            annotationContainer?.delete()
            permissionsAnnotations
                    .filter { it.isValid }
                    .forEach { it.delete() }
            return
        }

        // Collects only annotations that hold at least one permission the model no longer wants,
        // each paired with the subset to keep. For example, with wanted [a, b, c], annotation A
        // holding [a, x] and annotation B holding [b], A is recorded with [a] and B is untouched,
        // leaving [c] to place.
        val validAnnotationsToPermissions = ArrayList<Pair<KtCallElement, Collection<String>>>()
        permissionsAnnotations.forEach { annotation ->
            val annotationPermissions = roleParser.parseSpecificPermissions(annotation, attrName)

            val intersection = annotationPermissions.filter {
                permissionsToCreate.contains(it)
            }
            // removeAll drops every occurrence, so a permission repeated across annotations is
            // kept only in the first annotation that holds it.
            permissionsToCreate.removeAll(intersection)
            if (intersection.size != annotationPermissions.size) {
                validAnnotationsToPermissions.add(annotation to intersection)
            }
        }

        // Leftover permissions go to the first annotation that needs rewriting anyway. In the
        // example above, A becomes ["c", "a"], with leftovers placed first.
        if (validAnnotationsToPermissions.isNotEmpty()) {
            val (annotation, permissions) = validAnnotationsToPermissions.removeAt(0)
            val newPermissions = permissionsToCreate + permissions
            validAnnotationsToPermissions.add(annotation to newPermissions)
        } else if (permissionsAnnotations.isNotEmpty()) {
            val annotation = permissionsAnnotations.removeAt(0)

            val parsedPermissions = roleParser.parseSpecificPermissions(annotation, attrName)
            validAnnotationsToPermissions.add(annotation to (parsedPermissions + permissionsToCreate))
        } else if (permissionsToCreate.isNotEmpty()) {
            val method = getOrCreateMethod(ktRole, roleAccessType)

            val permissionsModel = AnnotationModelBuilder(roleAccessType.annotationFqn)
                .add(attrName, ArrayParameter(permissionsToCreate.map { StringParameter(it) }))
            .build()
            method.addAnnotationEntry(
               elementFactory.createAnnotationEntry(annotationRenderer.render(permissionsModel))
            ).also { it.shortenReferences() }
        }

        validAnnotationsToPermissions.forEach { (annotation, updatedPermissions) ->
            if (updatedPermissions.isEmpty()) {
                // This happens when an annotation held nothing but unwanted permissions and
                // received no leftovers.
                annotation.delete()
            } else {
                val updatedPermissionsNotation = updatedPermissions
                    .joinToString(prefix = "[", postfix = "]") { "\"$it\"".replace("\$", "\\\$") }

                annotation.addOrReplaceArgument(attrName, updatedPermissionsNotation, elementFactory)
            }
        }
    }


    private fun commitRoleAnnotation(role: Role, ktRole: KtClassOrObject) {
        // Updates an existing @Role annotation argument by argument, so unrelated arguments and
        // formatting survive. A new annotation is built only when the class has none.
        val roleAnnotation = ktRole.findAnnotation("com.telsaria.cuba.security.app.role.annotation.Role")

        if (roleAnnotation != null) {
            commitArgumentWithReferenceSupport(roleAnnotation, "name", role.name)

            // The boolean flags are written only when true, so a false value is expressed by
            // removing the argument.
            if (role.default)
                roleAnnotation.addOrReplaceArgument("isDefault", role.default.toString())
            else roleAnnotation.removeArgument("isDefault")

            if (role.superRole)
                roleAnnotation.addOrReplaceArgument("isSuper", role.superRole.toString())
            else roleAnnotation.removeArgument("isSuper")

            val securityScope = role.securityScope
            // Null and "GENERIC_UI" both remove the argument. Any other scope is written as a
            // quoted string.
            if (securityScope != null && securityScope != "GENERIC_UI") {
                roleAnnotation.addOrReplaceArgument("securityScope", "\"$securityScope\"")
            } else {
                roleAnnotation.removeArgument("securityScope")
            }

            // A null description is passed as an empty string, which emptyToNull then turns into
            // removal of the argument.
            commitArgumentWithReferenceSupport(roleAnnotation, "description", role.description ?: "", emptyToNull = true)
        } else {
            // A freshly built annotation includes optional arguments only when they are set or
            // true. Here the security scope is added whenever it is non-null, including
            // "GENERIC_UI".
            val roleAnnotationModel = AnnotationModelBuilder("com.telsaria.cuba.security.app.role.annotation.Role")
                .add("name", role.name)
                .let { if (role.default) it.add("isDefault", BooleanParameter(true)) else it }
                .let { if (role.superRole) it.add("isSuper", BooleanParameter(true)) else it }
                .let { val description = role.description; if (description != null) it.add("description", description) else it }
                .let { val securityScope = role.securityScope; if (securityScope != null) it.add("securityScope", securityScope) else it }
                .build()
            ktRole.addAnnotationEntry(
               elementFactory.createAnnotationEntry(annotationRenderer.render(roleAnnotationModel))
            )
        }
    }

    private fun commitArgumentWithReferenceSupport(
        annotation: KtAnnotationEntry,
        argumentName: String,
        value: String,
        emptyToNull: Boolean = false
    ) {
        // The raw value is converted before it is written, and that conversion is applied both to
        // annotation arguments and to property initializers.
        val formattedValue = value.splitOnLineBreaks()
        val arg = annotation.findArgument(argumentName)

        // Detects an argument written as a qualified reference such as Names.ADMIN and resolves
        // its last segment.
        val resolvedReference = (arg?.getArgumentExpression() as? KtDotQualifiedExpression)
            ?.selectorExpression?.let {
                if (it is KtReferenceExpression) it.resolve() else null
            }

        // When the argument points at a property, the property's initializer is rewritten and the
        // annotation keeps its reference. The emptyToNull removal does not apply on this path.
        if (resolvedReference is KtProperty) {
            resolvedReference.setInitializer(elementFactory.createExpression(formattedValue))
        } else {
            if (emptyToNull && value.isEmpty())
                annotation.removeArgument(argumentName)
            else
                annotation.addOrReplaceArgument(argumentName, formattedValue)
        }
    }

    // First try to add entity to existing annotation, if fails create new one
    private fun commitEntityPermissions(role: Role, ktRole: KtClassOrObject) {
        val permissionsAnnotations = mutableListOf<KtCallElement>()
        val container = collectAnnotationsInto(ktRole, RoleAccessType.EntityPermissions, permissionsAnnotations)

        // Later entries for the same entity replace earlier ones. Entities with no operations are
        // dropped, so their annotations are removed below.
        val entityToPermission = role.entityPermissions.associateBy { it.entity }
        val filteredEntityToPermission = entityToPermission.filterValues { it.operations.isNotEmpty() }
        val fqnToEntity = filteredEntityToPermission.keys.associateBy { it.fqn }
        // Entities without a name cannot be matched by entityName, so null keys are excluded.
        val entityNameToDto = filteredEntityToPermission.keys.associateBy { it.name }.filterKeys { it != null }

        val skipEntities = mutableSetOf<Entity>()
        val annotationsToRemove = mutableListOf<KtCallElement>()
        val annotationsToUpdate = mutableListOf<Pair<KtCallElement, EntityPermission>>()
        for (ktCallElement in permissionsAnnotations) {
            var entity: Entity? = null

            // entityClass takes precedence over entityName. A class argument that MetadataUtil
            // does not recognise as an entity, or whose qualified name is not in the model, leaves
            // the annotation unmatched and marks it for removal.
            val entityClass = ktCallElement.findDeclaredClassArgument("entityClass")
            if (entityClass != null) {
                entity = entityClass.takeIf { MetadataUtil.isEntity(it) }?.qualifiedName?.let { fqnToEntity[it] }
            } else {
                val entityName = ktCallElement.findDeclaredStringArgument("entityName")
                // A wildcard entityName annotation is skipped entirely: it is neither updated,
                // removed nor counted as covering an entity.
                if (entityName == "*") continue
                if (entityName != null) entity = entityNameToDto[entityName]
            }

            val entityToCreate = entity
            if (entityToCreate == null) {
                annotationsToRemove.add(ktCallElement)
            } else {
                // Recording the entity in skipEntities prevents a duplicate annotation from being
                // generated for it further down.
                annotationsToUpdate.add(ktCallElement to filteredEntityToPermission.getValue(entityToCreate))
                skipEntities.add(entityToCreate)
            }
        }

        annotationsToUpdate.forEach { (annotation: KtCallElement, entityPermission: EntityPermission) ->
            updateEntityOperations(annotation, entityPermission)
        }
        // A standalone annotation is deleted directly. A nested one given as a direct argument is
        // removed from the container's list so the list's separators are handled with it. One
        // inside a [...] literal is deleted as an annotation.
        annotationsToRemove.forEach { it ->
            if (it is KtAnnotationEntry) {
                it.delete()
            } else if (it.parent is KtValueArgument) {
                container?.
                valueArgumentList?.
                removeArgument(it.parent as KtValueArgument)
            } else {
                it.deleteAnnotation()
            }
        }

        // Only entities that no existing annotation covers get new nested annotations in the
        // container.
        val permissionsToCreate =
                (filteredEntityToPermission.keys - skipEntities).map { filteredEntityToPermission.getValue(it) }
        if (permissionsToCreate.isEmpty()) return

        val annotation = getOrCreateContainerAnnotation(ktRole, RoleAccessType.EntityPermissions)
        val valueArgumentList = getOrCreateValueArgumentList(annotation)

        permissionsToCreate.forEach {
            val annotationModel = buildEntityPermissionAnnotationModel(it, ktRole)
            val generatedAnnotation = annotationRenderer.render(annotationModel).substring(1)
            addArgument(valueArgumentList, elementFactory.createArgument(generatedAnnotation))
        }
    }

    private fun updateEntityOperations(annotation: KtCallElement, value: EntityPermission) {
        val currentOperations = ktRoleParser.parseEntityOperations(annotation)
        // Checking diff
        if (currentOperations.toSet() == value.operations.toSet()) return

        val file = annotation.containingKtFile
        // A star import of EntityOp's members allows bare constant names.
        val enumStaticImport = file.importDirectives.any {
            it.importPath?.pathStr == "com.telsaria.cuba.security.entity.EntityOp.*"
        }
        // substringBeforeLast(".") yields the package name, so this matches an import whose
        // imported name is that package, or an import of EntityOp itself, including an aliased
        // one.
        val useStaticImports = file.importDirectives.any {
            it.importedFqName?.asString() == "com.telsaria.cuba.security.entity.EntityOp".substringBeforeLast(".") ||
                    it.importPath?.pathStr == "com.telsaria.cuba.security.entity.EntityOp" // also supports import aliases for EntityOp
        }

        // The operation list is written in the shortest form that the file's imports allow. For
        // example, with the member star import present, each operation is written as
        // operation.name.
        val argument = annotation.addOrReplaceArgument("operations", value.operations
            .joinToString(prefix = "[", postfix = "]") { operation ->
                when {
                    enumStaticImport -> operation.name
                    useStaticImports -> operation.shortName
                    else -> operation.fqn
                }
            }, elementFactory)

        // Only fully qualified names need shortening; the shorter forms already resolve through
        // existing imports.
        if (!useStaticImports && !enumStaticImport)
            argument.shortenReferences()
    }

    private fun addArgument(valueArgumentList: KtValueArgumentList, generatedArgument: KtValueArgument) {
        // The argument goes at the end of the list. A newline is placed before it so each nested
        // annotation starts on its own line.
        val argument = valueArgumentList.addArgument(generatedArgument).shortenReferences()
        argument.parent.addBefore(elementFactory.createNewLine(), argument)
    }

    private fun buildEntityPermissionAnnotationModel(
        permission: EntityPermission,
        roleClass: KtClassOrObject
    ): AnnotationModel {
        val builder = AnnotationModelBuilder(RoleAccessType.EntityPermissions.annotationFqn)

        val entityClass = entitySearch.findEntityPsiClass(permission.entity)
        // entityClass is used only when the entity's PSI class is found and its file lies in the
        // role class's resolve scope. Otherwise the entity is named by string, with an empty name
        // when it has none.
        if (entityClass?.containingFile?.virtualFile?.let { roleClass.resolveScope.accept(it) } != true) {
            builder.add("entityName", permission.entity.name ?: "")
        } else {
            builder.add("entityClass", ClassParameter(permission.entity.fqn))
        }

        // Operations are rendered as references to their fully qualified constants;
        // shortenReferences trims them after insertion.
        val operations = permission.operations.map { ReferenceParameter(it.fqn) }
        builder.add("operations", ArrayParameter(operations))
        return builder.build()
    }

    private fun getOrCreateContainerAnnotation(
        ktRole: KtClassOrObject,
        roleAccessType: RoleAccessType
    ): KtAnnotationEntry {
        val method = getOrCreateMethod(ktRole, roleAccessType)

        // Reuses the container annotation on the access method if present, otherwise adds a bare
        // one. Either way the method is created first if missing.
        return method.findAnnotation(roleAccessType.containerAnnotation)
            ?: method.addAnnotationEntry(
                elementFactory.createAnnotationEntry("@${roleAccessType.containerAnnotation}")
            ).shortenReferences()
    }


    private fun collectAnnotationsInto(
        ktRole: KtClassOrObject,
        roleAccessType: RoleAccessType,
        target: MutableList<KtCallElement>
    ): KtAnnotationEntry? {
        // A role without the matching method has no annotations of this kind, so target stays
        // empty and null is returned.
        val method = getMethod(ktRole, roleAccessType) ?: return null

        // Collect multiple single annotations
        val containerAnnotation = method.findAnnotation(roleAccessType.containerAnnotation)
        // Nested annotations may be direct value arguments or elements of a [...] literal. Literal
        // elements that are not call expressions are ignored.
        containerAnnotation?.let { container ->
            container.findArguments("value")?.forEach {
                val argumentExpression = it.getArgumentExpression()
                when (argumentExpression) {
                    is KtCallExpression -> target += argumentExpression
                    is KtCollectionLiteralExpression ->
                        target += argumentExpression.getInnerExpressions().mapNotNull { it as? KtCallExpression }
                }
            }
        }

        // Collect single annotation
        val singleAnnotation = method.findAnnotation(roleAccessType.annotationFqn)
        if (singleAnnotation != null) {
            // The single annotation is a KtAnnotationEntry, which is also a KtCallElement, so it
            // can be handled alongside the nested ones.
            target.add(singleAnnotation as KtCallElement)
        }

        return containerAnnotation
    }

    private fun commitEntityAttributesPermissions(role: Role, ktRole: KtClassOrObject) {
        val existingAttrPermissions = mutableListOf<KtCallElement>()
        collectAnnotationsInto(ktRole, RoleAccessType.EntityAttributePermissions, existingAttrPermissions)

        val entityToPermission = role.entityAttributesPermissions.associateBy { it.entity }
        // An entity stays in the model when it has any listed attribute or either wildcard flag
        // set.
        val filteredEntityToPermission = entityToPermission.filterValues {
            it.modify.isNotEmpty() ||
                    it.view.isNotEmpty() ||
                    it.wildCardModify ||
                    it.wildCardView
        }

        val fqnToEntity = filteredEntityToPermission.keys.associateBy { it.fqn }
        val entityNameToDto = filteredEntityToPermission.keys.associateBy { it.name }.filterKeys { it != null }

        val skipEntities = mutableSetOf<Entity>()
        val annotationsToRemove = mutableListOf<KtCallElement>()
        val annotationsToUpdate = mutableListOf<Pair<KtCallElement, EntityAttributesPermission>>()
        for (ktCallElement in existingAttrPermissions) {
            var entity: Entity? = null

            val entityClass = ktCallElement.findDeclaredClassArgument("entityClass")
            if (entityClass != null) {
                entity = entityClass.takeIf { MetadataUtil.isEntity(it) }?.qualifiedName?.let { fqnToEntity[it] }
            } else {
                val entityName = ktCallElement.findDeclaredStringArgument("entityName")
                // An annotation with neither argument, or whose name matches no entity in the
                // model, is removed below.
                when {
                    entityName != null -> entity = entityNameToDto[entityName]
                }
            }

            val entityToCreate = entity
            if (entityToCreate == null) {
                annotationsToRemove.add(ktCallElement)
            } else {
                annotationsToUpdate.add(ktCallElement to filteredEntityToPermission.getValue(entityToCreate))
                skipEntities.add(entityToCreate)
            }
        }

        annotationsToUpdate.forEach {(annotation, entityAttrPermission) ->
            updateEntityAttrPermissions(annotation, entityAttrPermission)
        }

        // Unlike the entity-permission step, every unmatched annotation is removed through
        // deleteAnnotation, whether standalone or nested.
        annotationsToRemove.forEach(KtCallElement::deleteAnnotation)

        val permissionsToCreate =
                (filteredEntityToPermission.keys - skipEntities).map { filteredEntityToPermission.getValue(it) }

        if (permissionsToCreate.isEmpty()) return

        val annotation = getOrCreateContainerAnnotation(ktRole, RoleAccessType.EntityAttributePermissions)
        val valueArgumentList = getOrCreateValueArgumentList(annotation)

        permissionsToCreate.forEach { permission ->
            val annotationModel = buildEntityAttrPermissionAnnotationModel(permission, ktRole)

            val generatedAnnotation = annotationRenderer.render(annotationModel).substring(1)
            addArgument(valueArgumentList, elementFactory.createArgument(generatedAnnotation))
        }
    }

    private fun updateEntityAttrPermissions(annotation: KtCallElement, value: EntityAttributesPermission) {
        // The wildcard flag is merged with the explicit attributes, so a wildcard-only permission
        // still produces a non-empty list.
        val mergedModifyAttributes = (value.modify + value.wildCardModify.wildcardToAttrSet())
        if (mergedModifyAttributes.isNotEmpty())
            addOrReplaceStringListParameter(annotation, mergedModifyAttributes, "modify")
        else
            annotation.removeArgument("modify")

        val mergedViewAttributes = (value.view + value.wildCardView.wildcardToAttrSet())
        if (mergedViewAttributes.isNotEmpty())
            addOrReplaceStringListParameter(annotation, mergedViewAttributes, "view")
        else
            annotation.removeArgument("view")
    }

    private fun addOrReplaceStringListParameter(
        element: KtCallElement,
        paths: Set<String>,
        name: String
    ) {
        // Paths are quoted without escaping, unlike specific permissions, which escape '$'.
        val pathsNotation = paths.joinToString(prefix = "[", postfix = "]") { "\"$it\"" }
        element.addOrReplaceArgument(name, pathsNotation, elementFactory)
    }

    private fun buildEntityAttrPermissionAnnotationModel(
        permission: EntityAttributesPermission,
        roleClass: KtClassOrObject
    ): AnnotationModel {
        val builder = AnnotationModelBuilder(RoleAccessType.EntityAttributePermissions.annotationFqn)

        val entityClass = entitySearch.findEntityPsiClass(permission.entity)
        if (entityClass?.containingFile?.virtualFile?.let { roleClass.resolveScope.accept(it) } != true) {
            builder.add("entityName", permission.entity.name ?: "")
        } else {
            builder.add("entityClass", ClassParameter(permission.entity.fqn))
        }
        // Attribute lists are emitted only when non-empty after merging in wildcards, so a
        // permission may carry just view or just modify.
        val allViewAttributes = permission.view + permission.wildCardView.wildcardToAttrSet()
        if (allViewAttributes.isNotEmpty()) {
            builder.add("view", ArrayParameter(allViewAttributes.map(::StringParameter)))
        }

        val allModifyAttributes = permission.modify + permission.wildCardModify.wildcardToAttrSet()
        if (allModifyAttributes.isNotEmpty()) {
            builder.add("modify", ArrayParameter(allModifyAttributes.map(::StringParameter)))
        }

        return builder.build()
    }

    /**
     * Matches the first declared function with the access type's method name, no parameters, and a
     * return type constructor that renders to the expected fully qualified name. Functions whose
     * return type cannot be resolved are skipped.
     */
    private fun getMethod(ktRole: KtClassOrObject, roleAccessType: RoleAccessType) =
            ktRole.declarations
                .filterIsInstance<KtNamedFunction>()
                .firstOrNull {
                    // Partial body resolve is enough here because only the function's declared or
                    // inferred return type is needed.
                    val type = it.returnType(it.analyze(BodyResolveMode.PARTIAL))?.unwrap()
                    type != null &&
                            it.name == roleAccessType.methodName &&
                            it.getValueParameters().isEmpty() &&
                            IdeDescriptorRenderers.SOURCE_CODE.renderTypeConstructor(type.constructor) == roleAccessType.returnTypeFqn
                }

    private fun getOrCreateMethod(
        ktRole: KtClassOrObject,
        roleAccessType: RoleAccessType
    ): KtNamedFunction {
        var method = getMethod(ktRole, roleAccessType)

        if (method != null) return method

        // The generated override delegates to super, so adding annotations to it leaves the
        // inherited result unchanged until annotations are added.
        method = elementFactory.createFunction(
            """
            override fun ${roleAccessType.methodName}(): ${roleAccessType.returnTypeFqn} {
                return super.${roleAccessType.methodName}()
            }
        """.trimIndent()
        )

        val body = ktRole.getOrCreateBody()

        // The insertion point is the last non-whitespace element before the closing brace, or
        // before the body's last child when there is no closing brace.
        val anchor = body.rBrace ?: body.lastChild
        val lastDeclarationBeforeFunction = PsiTreeUtil.skipSiblingsBackward(anchor!!, PsiWhiteSpace::class.java)

        // When that element is directly followed by a parse error, the method is inserted before
        // it instead of after it.
        val result = if (lastDeclarationBeforeFunction?.nextSibling is PsiErrorElement) {
            body.addBefore(method, lastDeclarationBeforeFunction)
        } else {
            body.addAfter(method, lastDeclarationBeforeFunction)
        }
        return (result as KtNamedFunction).shortenReferences()
    }

    private fun getOrCreateValueArgumentList(annotation: KtAnnotationEntry) =
        annotation.valueArgumentList ?: annotation.add(elementFactory.createCallArguments("()")) as KtValueArgumentList
}
