/*
 * Writes an edited role model back into the Kotlin source of a role class by rewriting PSI
 * annotations. commitRoleToPsi resolves the Kotlin class under a read action and then, inside one
 * write command, runs these steps in order: the role annotation, entity permissions, entity
 * attribute permissions, specific permissions, screen permissions and screen component
 * permissions. Each permission kind lives on an overriding function, found by its name, by having
 * no parameters and by its return type. The existing annotations on that function are collected,
 * matched against the model, updated in place or deleted when unmatched. Entries that are still
 * missing are rendered from an AnnotationModel and appended to a container annotation, and the
 * function and container are created only when something has to be added.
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
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ThrowableRunnable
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
 * RoleWriter for Kotlin sources. Every private commit step edits PSI directly, so each step must
 * run inside the write command opened by commitRoleToPsi.
 */
class KtRoleWriter(project: Project) : RoleWriter {

    /**
     * Builds every PSI fragment these methods insert: annotation entries, call arguments,
     * expressions, functions and newlines.
     */
    private val elementFactory: KtPsiFactory = KtPsiFactory(project)
    /**
     * Turns an AnnotationModel into annotation source text. When that text becomes a nested
     * argument, callers drop its first character with substring(1).
     */
    private val annotationRenderer: KotlinAnnotationRenderer = KotlinAnnotationRenderer()

    /**
     * Parses entity operations out of an annotation, in updateEntityOperations.
     */
    private val ktRoleParser: KtRoleParser = project.getService(KtRoleParser::class.java)
    private val entitySearch: EntitySearch = project.getService(EntitySearch::class.java)

    /**
     * Resolved lazily through RoleParser.getInstance and cast to KtRoleParser. The cast throws if
     * the Kotlin instance is of another type. It is used only to read string scopes in
     * commitStringPermissions.
     */
    private val roleParser by lazy {
        RoleParser.getInstance(project, KotlinLanguage.INSTANCE) as KtRoleParser
    }

    /**
     * The cast to KtClassOrObject throws a ClassCastException when the class's navigation element
     * is not Kotlin PSI. The cast is done under a read action because it reads PSI outside the
     * write command.
     */
    override fun commitRoleToPsi(role: Role, psiClass: PsiClass) {
        val roleClass = ApplicationManager.getApplication().runReadAction(Computable {
            psiClass.navigationElement as KtClassOrObject
        })

        // One write command scoped to the containing file wraps all six steps. Every step writes
        // through PSI calls that require write access.
        WriteCommandAction.writeCommandAction(psiClass.project, roleClass.containingFile).run(ThrowableRunnable<RuntimeException> {
            commitRoleAnnotation(role, roleClass)
            commitEntityPermissions(role, roleClass)
            commitEntityAttributesPermissions(role, roleClass)
            // Specific permissions and screen permissions share one merge routine. Only the access
            // type and the attribute name that holds the strings differ.
            commitStringPermissions(roleClass, RoleAccessType.SpecificPermissions, "permissions", role.specificPermissions)
            commitStringPermissions(roleClass, RoleAccessType.ScreenPermissions, "screenIds", role.screenIds)
            commitComponentPermissions(role, roleClass)
        })
    }

    /**
     * associateBy keys by screenId, so for duplicate screen ids the last entry wins. Entries whose
     * deny, view and modify are all empty are dropped, so their screens count as absent and any
     * annotation for them is deleted below.
     */
    private fun commitComponentPermissions(role: Role, roleClass: KtClassOrObject) {
        val permissions = role.screenComponentPermissions.associateBy { it.screenId }
            .filterValues { it.deny.isNotEmpty() || it.view.isNotEmpty() || it.modify.isNotEmpty() }

        val annotations = mutableListOf<KtCallElement>()
        // Fills annotations with the nested calls of the container plus any standalone annotation,
        // and returns the container, or null when there is none.
        val containerAnnotation = collectAnnotationsInto(roleClass, RoleAccessType.ScreenComponentPermissions, annotations)

        // Nothing to keep, so the container is deleted first. The isValid filter then skips nested
        // annotations that were already deleted along with it, and only the standalone one or any
        // survivors get deleted.
        if (permissions.isEmpty()) {
            containerAnnotation?.delete()
            annotations.filter { it.isValid }.forEach { it.delete() }
            return
        }

        // Annotations without a literal screenId argument are left out of both lists below. They
        // are neither updated nor removed.
        val existingAnnotations = annotations
                .mapNotNull { annotation ->
                    annotation.findDeclaredStringArgument("screenId")?.to(annotation)
                }

        val existingAnnotationsUpdate = mutableListOf<Pair<String, KtCallElement>>()
        val unknownAnnotationsRemove = mutableListOf<Pair<String, KtCallElement>>()
        existingAnnotations.forEach {
            if (permissions.containsKey(it.first)) {
                existingAnnotationsUpdate.add(it)
            } else {
                unknownAnnotationsRemove.add(it)
            }
        }

        // These annotations name screens that the model no longer has.
        unknownAnnotationsRemove.forEach { it.second.deleteAnnotation() }

        // update all existing annotations
        existingAnnotationsUpdate.forEach { (screenId, annotation) ->
            val permission = permissions.getValue(screenId)
            // Each of the three lists is written as a string array when non-empty and removed
            // otherwise. For example, deny {"a"} with an empty view writes deny = ["a"] and drops
            // any view argument.
            if (permission.deny.isNotEmpty()) {
                annotation.addOrReplaceStringListParameter(permission.deny, "deny")
            } else {
                annotation.removeArgument("deny")
            }

            if (permission.view.isNotEmpty()) {
                annotation.addOrReplaceStringListParameter(permission.view, "view")
            } else {
                annotation.removeArgument("view")
            }

            if (permission.modify.isNotEmpty()) {
                annotation.addOrReplaceStringListParameter(permission.modify, "modify")
            } else {
                annotation.removeArgument("modify")
            }
        }

        // add all new annotations (which are missing)
        val permissionsToAdd = permissions.keys - existingAnnotationsUpdate.map { it.first }
        if (permissionsToAdd.isEmpty()) {
            return
        }

        // The override and its container annotation are created only here, once at least one
        // screen needs a new entry.
        val valueArgumentList = getOrCreateContainerAnnotation(roleClass, RoleAccessType.ScreenComponentPermissions).getOrCreateValueArgumentList()

        permissionsToAdd.forEach {
            val model = buildComponentPermissionAnnotationModel(permissions.getValue(it))
            val renderedAnnotation = annotationRenderer.render(model)
            // The rendered annotation minus its first character becomes a nested call argument of
            // the container.
            addArgument(valueArgumentList, elementFactory.createArgument(renderedAnnotation.substring(1)))
        }
    }

    /**
     * Merges the model's strings into existing annotations with as few edits as possible.
     * securityScopesToInsert starts as the full model list and shrinks as scopes are found already
     * present.
     */
    private fun commitStringPermissions(roleClass: KtClassOrObject, roleAccessType: RoleAccessType, attrName: String, permissions: Collection<String>) {
        val securityScopesToInsert = permissions.toMutableList()

        val existingPermissionAnnotations = mutableListOf<KtCallElement>()
        val containerAnnotation = collectAnnotationsInto(roleClass, roleAccessType, existingPermissionAnnotations)

        // An empty model removes the container and every remaining annotation of this access type.
        if (securityScopesToInsert.isEmpty()) {
            containerAnnotation?.delete()
            existingPermissionAnnotations.filter { it.isValid }.forEach { it.delete() }
            return
        }

        val existingScopesAnnotations = mutableListOf<Pair<KtCallElement, Collection<String>>>()
        // Each annotation keeps only the scopes still in the model, and those scopes no longer
        // need inserting. Only annotations that lost a scope are queued for rewriting. Example:
        // annotation ["a","b"] with model ["a","c"] keeps ["a"], is queued, and "c" stays to
        // insert.
        existingPermissionAnnotations.forEach { annotation ->
            val securityScopes = roleParser.parseSpecificPermissions(annotation, attrName)
            val annotationSecurityScopes = securityScopes.filter { securityScopesToInsert.contains(it) }
            securityScopesToInsert.removeAll(annotationSecurityScopes)

            // Because removeAll drops every copy of a found scope, a scope repeated in a second
            // annotation is missing from the list by then. That second annotation therefore loses
            // the scope and is queued.
            if (annotationSecurityScopes.size != securityScopes.size) {
                existingScopesAnnotations.add(annotation to annotationSecurityScopes)
            }
        }

        when {
            // The remaining scopes go into the first queued annotation, placed before its kept
            // scopes. Continuing the example, it becomes ["c","a"].
            existingScopesAnnotations.isNotEmpty() -> {
                // Update first annotation
                val (annotation, scopes) = existingScopesAnnotations.removeAt(0)
                val allScopes = securityScopesToInsert + scopes
                existingScopesAnnotations.add(annotation to allScopes)
            }

            // No annotation lost anything, so the remaining scopes are appended to the first
            // annotation's full parsed list. This branch also runs when nothing remains, which
            // rewrites that annotation with its own scopes.
            existingPermissionAnnotations.isNotEmpty() -> {
                // Convert first registered annotation to the new one
                val existingAnnotation = existingPermissionAnnotations.removeAt(0)
                val scopes = roleParser.parseSpecificPermissions(existingAnnotation, attrName)
                existingScopesAnnotations.add(existingAnnotation to scopes + securityScopesToInsert)
            }

            // No annotation exists at all, so a standalone annotation holding an array of string
            // parameters is added to the function, which is created first if needed.
            securityScopesToInsert.isNotEmpty() -> {
                // Add new annotation
                val function = getOrCreateMethod(roleClass, roleAccessType)

                val modelBuilder = AnnotationModelBuilder(roleAccessType.annotationFqn)
                val parameter = ArrayParameter(securityScopesToInsert.map { item -> StringParameter(item) })
                val model = modelBuilder.add(attrName, parameter).build()

                function.addAnnotationEntry(elementFactory.createAnnotationEntry(annotationRenderer.render(model))).shortenReferences()
            }

            else -> {
                // all done
            }
        }

        // Rewrites each queued annotation with its final list. An annotation left with no scopes
        // is deleted instead.
        existingScopesAnnotations.forEach { (element, newPermissions) ->
            if (newPermissions.isEmpty()) {
                // If annotation became empty, remove it
                element.delete()
                return@forEach
            }

            // Each scope is quoted, and any dollar sign is escaped so that the Kotlin string is
            // not read as a template. For example, a$b becomes "a\$b".
            val expressionStr = newPermissions.joinToString(prefix = "[", postfix = "]") { scopeId -> "\"${scopeId}\"".replace("$", "\\$") }
            element.addOrReplaceArgument(attrName, expressionStr, elementFactory)
        }
    }

    /**
     * Updates the role annotation on the class in place when present. Otherwise it builds a new
     * one that holds only the values that differ from absent.
     */
    private fun commitRoleAnnotation(role: Role, roleClass: KtClassOrObject) {
        val existingRoleAnnotation = roleClass.findAnnotation("com.telsaria.cuba.security.app.role.annotation.Role")

        if (existingRoleAnnotation != null) {
            // The name goes through reference support, so a name kept in a constant is changed at
            // the constant.
            commitArgumentWithReferenceSupport(existingRoleAnnotation, "name", role.name)

            // The isDefault and isSuper flags are written only when true. False is expressed by
            // removing the argument.
            if (role.default) {
                existingRoleAnnotation.addOrReplaceArgument("isDefault", role.default.toString())
            } else {
                existingRoleAnnotation.removeArgument("isDefault")
            }

            if (role.superRole) {
                existingRoleAnnotation.addOrReplaceArgument("isSuper", role.superRole.toString())
            } else {
                existingRoleAnnotation.removeArgument("isSuper")
            }

            // securityScope is removed when it is null or "GENERIC_UI", and is otherwise written
            // as a quoted string literal.
            if (role.securityScope != null && role.securityScope != "GENERIC_UI") {
                existingRoleAnnotation.addOrReplaceArgument("securityScope", "\"${role.securityScope}\"")
            } else {
                existingRoleAnnotation.removeArgument("securityScope")
            }

            // A null description becomes empty, and with emptyToNull an empty description removes
            // the argument unless it points at a property.
            commitArgumentWithReferenceSupport(existingRoleAnnotation, "description", role.description ?: "", emptyToNull = true)
        } else {
            // In the new annotation, flags are added only when true, and description and
            // securityScope only when non-null.
            val modelBuilder = AnnotationModelBuilder("com.telsaria.cuba.security.app.role.annotation.Role")
                .add("name", role.name)

            if (role.default) {
                modelBuilder.add("isDefault", BooleanParameter(true))
            }

            if (role.superRole) {
                modelBuilder.add("isSuper", BooleanParameter(true))
            }

            role.description?.let { modelBuilder.add("description", it) }
            role.securityScope?.let { modelBuilder.add("securityScope", it) }

            val model = modelBuilder.build()
            roleClass.addAnnotationEntry(elementFactory.createAnnotationEntry(annotationRenderer.render(model)))
        }
    }

    /**
     * If model's argument has reference than change it in that reference
     */
    private fun commitArgumentWithReferenceSupport(annotation: KtAnnotationEntry, argumentName: String, value: String, emptyToNull: Boolean = false) {
        // The converted text is what every branch below writes as expression source.
        val valueWithBreaks = value.splitOnLineBreaks()

        val currentArgument = annotation.findArgument(argumentName)

        // Only the qualified form, such as Holder.NAME, is followed. Its selector is resolved, and
        // a bare reference is not a KtDotQualifiedExpression, so it falls through to replacing the
        // argument itself.
        val reference = ((currentArgument?.argumentExpression as? KtDotQualifiedExpression)
                ?.selectorExpression as? KtReferenceExpression)
                ?.resolve()

        // When the selector resolves to a property, its initializer is replaced, so the annotation
        // keeps pointing at the constant.
        if (reference is KtProperty) {
            reference.setInitializer(elementFactory.createExpression(valueWithBreaks))
        } else if (emptyToNull && value.isEmpty()) {
            annotation.removeArgument(argumentName)
        } else {
            annotation.addOrReplaceArgument(argumentName, valueWithBreaks)
        }
    }

    /**
     * Entities whose permission has no operations are dropped from the map. Their annotations then
     * end up unknown and are removed.
     */
    private fun commitEntityPermissions(role: Role, roleClass: KtClassOrObject) {
        val permissionAnnotations = mutableListOf<KtCallElement>()
        val containerAnnotation = collectAnnotationsInto(roleClass, RoleAccessType.EntityPermissions, permissionAnnotations)

        val permissionsMap = role.entityPermissions.associateBy { it.entity }
                .filterValues { it.operations.isNotEmpty() }

        // The two lookup maps find model entities by entity name, with null names excluded, or by
        // fully qualified name.
        val namePermissionsMap = permissionsMap.keys.associateBy { it.name }
                .filterKeys { it != null }

        val fqnPermissionsMap = permissionsMap.keys.associateBy { it.fqn }

        val entitiesByAnnotations = linkedSetOf<Entity>()
        val unknownAnnotations = mutableListOf<KtCallElement>()
        val entitiesByName = mutableListOf<Pair<KtCallElement, EntityPermission>>()

        // An entityClass literal is matched only when MetadataUtil reports it as an entity and its
        // qualified name is in the model. Without entityClass, the entityName literal is used
        // instead.
        permissionAnnotations.forEach { annotation ->
            val entityClass = annotation.findDeclaredClassArgument("entityClass")
            val entity: Entity? = if (entityClass != null) {
                entityClass.takeIf { MetadataUtil.isEntity(it) }
                        ?.qualifiedName
                        ?.let { fqnPermissionsMap[it] }
            } else {
                // try to lookup by name
                val name = annotation.findDeclaredStringArgument("entityName")
                // skip `*` entities
                if (name == "*") {
                    return@forEach
                }

                name?.let { namePermissionsMap[it] }
            }

            // Unmatched annotations name entities that are not in the model, or classes that are
            // not entities.
            if (entity == null) {
                unknownAnnotations.add(annotation)
            } else {
                // Two annotations for the same entity both land here and are both updated to the
                // same operations.
                entitiesByName.add(annotation to permissionsMap.getValue(entity))
                entitiesByAnnotations.add(entity)
            }
        }

        entitiesByName.forEach { (annotation, entityPermission) ->
            updateEntityOperations(annotation, entityPermission)
        }

        unknownAnnotations.forEach {
            // A standalone annotation is deleted directly. A nested one in a value argument of the
            // container is removed from its argument list; one inside an array literal is deleted
            // from that literal.
            if (it is KtAnnotationEntry) {
                it.delete()
            } else if (it.parent is KtValueArgument) {
                containerAnnotation?.valueArgumentList?.removeArgument(it.parent as KtValueArgument)
            } else {
                it.deleteAnnotation()
            }
        }

        // Model entities that no annotation matched. Set subtraction keeps the order of the
        // model's keys, so new annotations follow model order.
        val entityPermissions = (permissionsMap.keys - entitiesByAnnotations).map { permissionsMap.getValue(it) }

        if (entityPermissions.isEmpty()) {
            return
        }

        // The container and override are created only when at least one entity needs a new
        // annotation.
        val valueArgumentList = getOrCreateContainerAnnotation(roleClass, RoleAccessType.EntityPermissions).getOrCreateValueArgumentList()

        entityPermissions.forEach { entityPermission ->
            val annotationModel = buildEntityPermissionAnnotationModel(entityPermission, roleClass)
            val renderedAnnotation = annotationRenderer.render(annotationModel)
            addArgument(valueArgumentList, elementFactory.createArgument(renderedAnnotation.substring(1)))
        }
    }

    /**
     * The parsed operations are compared as sets, so differences only in order or duplicates do
     * not trigger a rewrite.
     */
    private fun updateEntityOperations(annotation: KtCallElement, value: EntityPermission) {
        val entityOperations: List<EntityOperation> = ktRoleParser.parseEntityOperations(annotation)
        if (entityOperations.toSet() == value.operations.toSet()) {
            // nothing to update
            return
        }

        // Decides how each operation is spelled from the file's imports. An import of the EntityOp
        // class itself, or a star import of its package, allows shortName.
        val imports = annotation.containingKtFile.importDirectives
        val hasEntityOpImport = imports.any {
            it.importedFqName?.asString() == "com.telsaria.cuba.security.entity.EntityOp".substringBeforeLast(".") ||
                    it.importPath?.pathStr == "com.telsaria.cuba.security.entity.EntityOp"
        }

        // A star import of EntityOp's members allows the bare name.
        val hasEntityOpWildcard = imports.any {
            it.importPath?.pathStr == "com.telsaria.cuba.security.entity.EntityOp.*"
        }

        // addOrReplaceArgument returns the argument it wrote, and that element is what gets
        // shortened below.
        val updatedAnnotation = annotation.addOrReplaceArgument("operations", value.operations.joinToString(
                prefix = "[",
                postfix = "]") {
            if (hasEntityOpWildcard) {
                it.name
            } else if (hasEntityOpImport) {
                it.shortName
            } else {
                it.fqn
            }
        }, elementFactory)

        // it is not required to convert refs to short name when using import or wildcard
        if (!hasEntityOpImport && !hasEntityOpWildcard) {
            updatedAnnotation.shortenReferences()
        }
    }

    /**
     * A missing override is created with a body that returns the super call, and its return type
     * is written fully qualified and then shortened.
     */
    private fun getOrCreateMethod(roleClass: KtClassOrObject, roleAccessType: RoleAccessType): KtNamedFunction {
        return getMethod(roleClass, roleAccessType) ?: run {
            val emptyMethodSyntax = """
            override fun ${roleAccessType.methodName}(): ${roleAccessType.returnTypeFqn} {
                return super.${roleAccessType.methodName}()
            }
        """.trimIndent()

            val newFun = elementFactory.createFunction(emptyMethodSyntax)

            val classBody = roleClass.getOrCreateBody()

            // getOrCreateBody guarantees a body. Skipping whitespace back from the closing brace
            // yields the last declaration, or the opening brace in an empty body, so the function
            // is added after it.
            val leaf = (classBody.rBrace ?: classBody.lastChild)!!
            val anchor = PsiTreeUtil.skipSiblingsBackward(leaf, PsiWhiteSpace::class.java)
            val addedElement = classBody.addAfter(newFun, anchor)

            (addedElement as KtNamedFunction).shortenReferences()
        }
    }

    /**
     * The argument is appended and shortened, then a newline is inserted before it, so each nested
     * annotation starts on its own line.
     */
    private fun addArgument(valueArgumentList: KtValueArgumentList, generatedArgument: KtValueArgument) {
        val addedArgument = valueArgumentList.addArgument(generatedArgument).shortenReferences()
        addedArgument.parent.addBefore(elementFactory.createNewLine(), addedArgument)
    }

    /**
     * entityClass is used only when the entity's PSI class file lies in the role class's resolve
     * scope. Otherwise entityName is written, as an empty string when the entity has no name.
     */
    private fun buildEntityPermissionAnnotationModel(permission: EntityPermission, roleClass: KtClassOrObject): AnnotationModel {
        val annotationBuilder = AnnotationModelBuilder(RoleAccessType.EntityPermissions.annotationFqn)

        val persistentClass = entitySearch.findEntityPsiClass(permission.entity)

        val isClassAvailable = persistentClass
                ?.containingFile
                ?.virtualFile
                ?.let { roleClass.resolveScope.accept(it) } ?: false

        if (!isClassAvailable) {
            val entityName = permission.entity.name ?: ""
            annotationBuilder.add("entityName", entityName)
        } else {
            annotationBuilder.add("entityClass", ClassParameter(permission.entity.fqn))
        }
        // Operations are written as references by fully qualified name, and addArgument shortens
        // them afterwards.
        annotationBuilder.add("operations", ArrayParameter(permission.operations.map { ReferenceParameter(it.fqn) }))

        return annotationBuilder.build()
    }

    /**
     * Ensures both the override and its container annotation exist. The container's name is
     * written fully qualified and then shortened.
     */
    private fun getOrCreateContainerAnnotation(roleClass: KtClassOrObject, roleAccessType: RoleAccessType): KtAnnotationEntry {
        val method = getOrCreateMethod(roleClass, roleAccessType)
        return method.findAnnotation(roleAccessType.containerAnnotation) ?: run {
            method.addAnnotationEntry(elementFactory.createAnnotationEntry("@" + roleAccessType.containerAnnotation)).shortenReferences()
        }
    }

    /**
     * Returns null and collects nothing when the override is absent. Only call expressions in the
     * value argument count, either given directly or inside an array literal, and other expression
     * forms are ignored.
     */
    private fun collectAnnotationsInto(roleClass: KtClassOrObject, roleAccessType: RoleAccessType, target: MutableList<KtCallElement>): KtAnnotationEntry? {
        val method = getMethod(roleClass, roleAccessType) ?: return null

        val containerAnnotation = method.findAnnotation(roleAccessType.containerAnnotation)
        if (containerAnnotation != null) {
            containerAnnotation.findArguments("value")?.forEach {
                when (val expression = it.getArgumentExpression()) {
                    is KtCallExpression -> {
                        target.add(expression)
                    }
                    is KtCollectionLiteralExpression -> {
                        target.addAll(expression.innerExpressions.filterIsInstance<KtCallExpression>())
                    }
                }
            }
        }

        // The standalone annotation, if any, is collected after the container's nested calls.
        method.findAnnotation(roleAccessType.annotationFqn)?.let {
            target.add(it)
        }

        return containerAnnotation
    }

    /**
     * Follows the same matching as commitEntityPermissions, with these differences. An entry is
     * kept if it has any view or modify attribute or a wildcard flag, "*" names are not skipped,
     * and the container is not deleted when nothing matches.
     */
    private fun commitEntityAttributesPermissions(role: Role, roleClass: KtClassOrObject) {
        val permissionAnnotations = mutableListOf<KtCallElement>()
        collectAnnotationsInto(roleClass, RoleAccessType.EntityAttributePermissions, permissionAnnotations)

        val permissionsMap = role.entityAttributesPermissions
                .associateBy { it.entity }
                .filterValues { it.modify.isNotEmpty() || it.view.isNotEmpty() || it.wildCardModify || it.wildCardView }

        val namePermissionsMap = permissionsMap.keys.associateBy { it.name }
                .filterKeys { it != null }

        val fqnPermissionsMap = permissionsMap.keys.associateBy { it.fqn }

        val entitiesByAnnotations = linkedSetOf<Entity>()
        val unknownAnnotations = mutableListOf<KtCallElement>()
        val entitiesByName = mutableListOf<Pair<KtCallElement, EntityAttributesPermission>>()

        permissionAnnotations.forEach { annotation ->
            val entityClass = annotation.findDeclaredClassArgument("entityClass")
            val entity: Entity? = if (entityClass != null) {
                entityClass.takeIf { MetadataUtil.isEntity(it) }
                        ?.qualifiedName
                        ?.let { fqnPermissionsMap[it] }
            } else {
                // try to lookup by name
                annotation.findDeclaredStringArgument("entityName")?.let { namePermissionsMap[it] }
            }

            if (entity == null) {
                unknownAnnotations.add(annotation)
            } else {
                entitiesByName.add(annotation to permissionsMap.getValue(entity))
                entitiesByAnnotations.add(entity)
            }
        }

        entitiesByName.forEach { (annotation, attrPermission) ->
            updateEntityAttrPermissions(annotation, attrPermission)
        }

        // Every unmatched annotation goes through deleteAnnotation, whether it is standalone or
        // nested.
        unknownAnnotations.forEach { it.deleteAnnotation() }

        // Model entities without an annotation get new nested entries, in the model's key order.
        val entityAttributesPermissions = (permissionsMap.keys - entitiesByAnnotations).map { permissionsMap.getValue(it) }

        if (entityAttributesPermissions.isEmpty()) {
            return
        }

        val valueArgumentList = getOrCreateContainerAnnotation(roleClass, RoleAccessType.EntityAttributePermissions).getOrCreateValueArgumentList()
        entityAttributesPermissions.forEach { annotationModel ->
            val modelEntityAttrPermissions = buildEntityAttrPermissionAnnotationModel(annotationModel, roleClass)
            val renderedAnnotation = annotationRenderer.render(modelEntityAttrPermissions)
            val generatedArgument = elementFactory.createArgument(renderedAnnotation.substring(1))
            addArgument(valueArgumentList, generatedArgument)
        }
    }

    /**
     * Unlike operations, the attribute lists are rewritten whenever they are non-empty, with no
     * equality check first. Each wildcard flag adds its converted set to the explicit attributes.
     */
    private fun updateEntityAttrPermissions(annotation: KtCallElement, value: EntityAttributesPermission) {
        val modifyAttributes = value.modify + value.wildCardModify.wildcardToAttrSet()
        if (modifyAttributes.isNotEmpty()) {
            annotation.addOrReplaceStringListParameter(modifyAttributes, "modify")
        } else {
            annotation.removeArgument("modify")
        }

        val viewAttributes = value.view + value.wildCardView.wildcardToAttrSet()
        if (viewAttributes.isNotEmpty()) {
            annotation.addOrReplaceStringListParameter(viewAttributes, "view")
        } else {
            annotation.removeArgument("view")
        }
    }

    /**
     * Builds an array literal of quoted strings in the set's iteration order and writes it through
     * addOrReplaceArgument.
     */
    private fun KtCallElement.addOrReplaceStringListParameter(paths: Set<String>, name: String) {
        val attributeValueRepresentation = paths.joinToString(
                prefix = "[",
                postfix = "]") { path ->
            "\"${path}\""
        }
        addOrReplaceArgument(name, attributeValueRepresentation, elementFactory)
    }

    /**
     * Chooses between entityClass and entityName the same way as the entity model builder. view is
     * added before modify, and each only when non-empty.
     */
    private fun buildEntityAttrPermissionAnnotationModel(permission: EntityAttributesPermission, roleClass: KtClassOrObject): AnnotationModel {
        val builder = AnnotationModelBuilder(RoleAccessType.EntityAttributePermissions.annotationFqn)

        val persistentClass = entitySearch.findEntityPsiClass(permission.entity)

        val isClassAvailable = persistentClass
                ?.containingFile
                ?.virtualFile
                ?.let { roleClass.resolveScope.accept(it) } ?: false

        if (!isClassAvailable) {
            val entityName = permission.entity.name ?: ""
            builder.add("entityName", entityName)
        } else {
            builder.add("entityClass", ClassParameter(permission.entity.fqn))
        }

        val viewAttributes = permission.view + permission.wildCardView.wildcardToAttrSet()
        if (viewAttributes.isNotEmpty()) {
            builder.add("view", ArrayParameter(viewAttributes.map { attr -> StringParameter(attr) }))
        }

        val modifyAttributes = permission.modify + permission.wildCardModify.wildcardToAttrSet()
        if (modifyAttributes.isNotEmpty()) {
            builder.add("modify", ArrayParameter(modifyAttributes.map { attr -> StringParameter(attr) }))
        }

        return builder.build()
    }

    /**
     * Analyzes each named function to get its return type. A match needs the access type's name,
     * no parameters and a rendered type constructor equal to returnTypeFqn, so type arguments are
     * not compared and functions whose type does not resolve never match.
     */
    private fun getMethod(roleClass: KtClassOrObject, roleAccessType: RoleAccessType): KtNamedFunction? {
        return roleClass.declarations.filterIsInstance<KtNamedFunction>().find {
            val ktType = it.returnType(it.analyze(BodyResolveMode.PARTIAL))?.unwrap()
            return@find ktType != null
                    && it.name == roleAccessType.methodName
                    && it.valueParameters.isEmpty()
                    && IdeDescriptorRenderers.SOURCE_CODE.renderTypeConstructor(ktType.constructor) == roleAccessType.returnTypeFqn
        }
    }

    /**
     * An annotation written without parentheses gets an empty argument list added, so that nested
     * arguments can be appended to it.
     */
    private fun KtAnnotationEntry.getOrCreateValueArgumentList(): KtValueArgumentList {
        return valueArgumentList ?: (add(elementFactory.createCallArguments("()")) as KtValueArgumentList)
    }
}
