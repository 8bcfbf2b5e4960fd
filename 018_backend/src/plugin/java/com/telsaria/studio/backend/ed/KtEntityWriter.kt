/*
 * Synchronises a Kotlin entity class's source with an in-memory `Entity` model by editing the
 * class's PSI. It covers class-level annotations, the supertype and interface list, properties,
 * accessor functions, and the generated `equals`/`hashCode`. `commitEntityToPsi` runs the stages
 * in a fixed order inside one write command, and `addAttribute` and `addSerialVersionUID` apply
 * single edits. Each check method reads what the source already holds and compares it with the
 * model: it adds, rewrites or deletes an element only where the two differ, and usually shortens
 * the fully qualified names it wrote. Several stages also add and remove `Method` records in
 * `entity.methods`, which later stages read to decide whether accessors must be regenerated.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.ed.annotation.Annotation
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper
import com.telsaria.studio.backend.ed.annotation.AnnotationModel
import com.telsaria.studio.backend.ed.annotation.AnnotationRenderer
import com.telsaria.studio.backend.ed.annotation.ArrayParameter
import com.telsaria.studio.backend.ed.annotation.KotlinAnnotationRenderer
import com.telsaria.studio.backend.ed.annotation.RenderOptions
import com.telsaria.studio.backend.ed.annotation.attr.AttributeOverridesAnnotation
import com.telsaria.studio.backend.ed.annotation.attr.MetaPropertyAnnotation
import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.kotlin.addOrReplaceArgument
import com.telsaria.studio.backend.kotlin.convertJavaTypeToKotlinTypeIfNeeded
import com.telsaria.studio.backend.kotlin.findAnnotation
import com.telsaria.studio.backend.kotlin.getFqn
import com.telsaria.studio.backend.kotlin.hasAnnotation
import com.telsaria.studio.backend.kotlin.removeArgument
import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.telsaria.studio.backend.kotlin.returnType
import com.telsaria.studio.backend.kotlin.shortenReferences
import com.telsaria.studio.backend.kotlin.toAnnotationClass
import com.telsaria.studio.backend.kotlin.getType
import com.telsaria.studio.backend.model.Datatypes
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality
import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.common.model.Method
import com.telsaria.studio.common.model.annotation.JoinColumn
import com.telsaria.studio.backend.model.annotation.JoinTable
import com.telsaria.studio.backend.util.AttributeUtil
import com.telsaria.studio.backend.util.isLBrace
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.comparison.ComparisonUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.ClassUtil
import com.siyeh.ig.fixes.SerialVersionUIDBuilder
import org.apache.commons.lang.StringUtils
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.caches.resolve.KotlinCacheService
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.idea.util.addAnnotation
import org.jetbrains.kotlin.idea.util.findAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtModifierListOwner
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.addDeclaration
import org.jetbrains.kotlin.psi.addDeclarationAfter
import org.jetbrains.kotlin.psi.addDeclarationBefore
import org.jetbrains.kotlin.psi.getOrCreateBody
import org.jetbrains.kotlin.psi.psiUtil.containingClass
import org.jetbrains.kotlin.psi.psiUtil.findFunctionByName
import org.jetbrains.kotlin.psi.psiUtil.findPropertyByName
import org.jetbrains.kotlin.resolve.jvm.annotations.TRANSIENT_ANNOTATION_FQ_NAME
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.types.typeUtil.isInterface
import java.util.LinkedList
import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype
import com.telsaria.studio.backend.util.callName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.kotlin.idea.refactoring.changeSignature.renderTypeWithSubstitution
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.TypeSubstitutor

class KtEntityWriter(internal val project: Project) : EntityWriter {

    /**
     * Shared factory for every generated declaration, annotation, type and whitespace element; the
     * `addOrReplaceArgument` and `addAnnotation` extensions below route through it.
     */
    internal val elementFactory = KtPsiFactory(project, false)
    private val javaPsiFacade = JavaPsiFacade.getInstance(project)
    private val kotlinCacheService = KotlinCacheService.getInstance(project)

    /**
     * The default renderer produces annotation text that is inserted into the source. The
     * `RenderOptions(true)` instance is used only in `processingModifyExistingAnnotations`, to
     * render parameters for comparison with the text already present.
     */
    private val annotationRenderer = KotlinAnnotationRenderer()
    private val shortNamesAnnotationRenderer = KotlinAnnotationRenderer(RenderOptions(true))
    /**
     * Recomputed from `AnnotationHelper` on every access, keyed by annotation short name (for
     * example "MetaProperty", "ReadOnly" and "JoinTable" are looked up this way).
     */
    private val attrAnnotations: Map<String, Annotation> get() = AnnotationHelper.getAttrAnnotations(project)

    // line break elements keyed by the number of lines they contain
    private val lines: Map<Int, PsiElement> = ReadAction.compute<Map<Int, PsiElement>, RuntimeException> {
        (1..2).associate { it to elementFactory.createNewLine(it) }
    }

    /**
     * Two-line break used throughout to keep a blank line between declarations; taken from the
     * `lines` map built in a read action, since creating PSI needs read access.
     */
    private val newLine = lines.getValue(2)

    /**
     * Adds a `private const val serialVersionUID = <n>L` to the unnamed companion object, creating
     * that companion when there is none. The value is computed from the light class, which is the
     * Java view of the Kotlin class. `kotlinOrigin!!` throws when the light class has no Kotlin
     * source.
     */
    override fun addSerialVersionUID(entityJavaClass: PsiClass) {
        assert(entityJavaClass is KtLightClass)
        val entityClass = (entityJavaClass as KtLightClass).kotlinOrigin!!

        val companionObj = entityClass.companionObjects.find { it.name == null }
                ?: entityClass.addDeclaration(elementFactory.createCompanionObject())

        companionObj.addDeclaration(elementFactory.createDeclaration<KtDeclaration>("private const val serialVersionUID = "
                + SerialVersionUIDBuilder.computeDefaultSUID(entityJavaClass) + 'L'))
    }

    override fun commitEntityToPsi(entity: Entity, entityJavaClass: PsiClass, toOptimizeImports: Boolean) {
        assert(entityJavaClass is KtLightClass)
        val entityClass = (entityJavaClass as KtLightClass).kotlinOrigin!!
        // All stages run as one write command with global undo under a fixed group id, so a single
        // editor save becomes one undo step.
        WriteCommandAction.writeCommandAction(project, entityClass.containingFile)
                .withGroupId("Studio entity properties editor's write action")
                .withGlobalUndo()
                .run<RuntimeException> {
                    // The order matters. `interfacesToSource` inserts implementation properties
                    // before `fieldsToPsi` reconciles and sorts properties. `methodsToSource` runs
                    // last, so equals/hashCode are only generated after every attribute property
                    // exists.
                    entityAnnotationsToPsi(entity, entityClass)
                    typeToSource(entity, entityClass)
                    parentToSource(entity, entityClass)
                    interfacesToSource(entity, entityClass)
                    fieldsToPsi(entity, entityClass)
                    methodBasedAttributesToSource(entity, entityClass)
                    methodsToSource(entity, entityClass)
                    if (toOptimizeImports) {
                        OptimizeImportsProcessor(project, entityClass.containingFile).runWithoutProgress()
                    }
                }
    }

    /**
     * Adds one attribute. A property is generated only when the attribute has `isCreateField` set.
     * Otherwise only a getter function is inserted, and it goes through the string overload of
     * `insertMethods`, which does not skip existing names. The return value is the new property,
     * or null when only a getter was written.
     */
    override fun addAttribute(entity: Entity, entityJavaClass: PsiClass, attribute: EntityAttribute, offsetPosition: Int): PsiElement? {
        assert(entityJavaClass is KtLightClass)
        val entityClass = (entityJavaClass as KtLightClass).kotlinOrigin!!
        val ktProperty = generateProperty(entityClass, entity, attribute)
        if (ktProperty == null) {
            val getter = generateGetter(entity, attribute, entityClass)
            insertMethods(entityClass, listOf(getter.implementation))
        }

        return ktProperty
    }

    /**
     * Writes equals/hashCode from the attributes marked `isEqualsAndHashCode`, and only when the
     * class has neither function yet. An existing equals or hashCode is never rewritten. Example:
     * attributes name and code give the body `name == other.name && code == other.code` (wrapped
     * onto a new line) and `java.util.Objects.hash(name, code)`.
     */
    internal fun methodsToSource(entity: Entity, entityClass: KtClassOrObject) {
        if (!entity.hasEqualsAndHashCode()) return

        val attrNames = entity.attributes.asSequence()
                .filter { it.isEqualsAndHashCode }
                .map { it.name }
                .toSet()
        if (attrNames.isEmpty()) return

        val equals = entityClass.findFunctionByName("equals")
        val hashCode = entityClass.findFunctionByName("hashCode")

        if (equals != null || hashCode != null) return

        val methods = LinkedList<String>()
        val equalsBuilder = StringBuilder()
        attrNames.forEachIndexed { i, name ->
            equalsBuilder.append(name)
                    .append(" == ")
                    .append("other").append(".").append(name)
            // `i.inc() < size` appends the `&&` joiner after every comparison except the last.
            if (i.inc() < attrNames.size) {
                equalsBuilder.append(" &&\n            ")
            }
        }

        methods.add(String.format(EQUALS_TEMPLATE, entity.className, equalsBuilder.toString()))
        methods.add(String.format(HASH_CODE_TEMPLATE, attrNames.joinToString(", ")))

        if (methods.isNotEmpty()) {
            insertMethods(entityClass, methods)
        }
    }

    /**
     * Each check compares one class-level annotation with the model and adds, updates or removes
     * it independently. `checkDbView` and `checkDdlGeneration` act only when DesignSupport is
     * absent and DDL generation is supported. `checkDesignSupport` returns early in exactly that
     * case.
     */
    internal fun entityAnnotationsToPsi(entity: Entity, psiClass: KtClassOrObject) {
        checkEntityAnnotation(entity, psiClass)
        checkMappedSuperclassAnnotation(entity, psiClass)
        checkTableAnnotation(entity, psiClass)
        checkDiscriminatorAnnotation(entity, psiClass)
        checkEmbeddableAnnotation(entity, psiClass)
        checkInheritanceAnnotations(entity, psiClass)
        checkMetaClassAnnotation(entity, psiClass)
        checkNamePattern(entity, psiClass)
        checkExtendsAnnotation(entity, psiClass)
        checkAttributeOverrideAnnotation(entity, psiClass)
        checkDesignSupport(entity, psiClass)
        checkDdlGeneration(entity, psiClass)
        checkDbView(entity, psiClass)
        checkPublishEvents(entity, psiClass)
    }

    private fun checkDbView(entity: Entity, entityClass: KtClassOrObject) {
        if (entityClass.findAnnotation("com.telsaria.cuba.core.global.DesignSupport") == null
                && Entity.isSupportDdlGeneration(project)) {
            val dbViewAnn = entityClass.findAnnotation("com.telsaria.cuba.core.global.DbView")
            val isDbView = entity.isDbView

            if (dbViewAnn == null && !isDbView || dbViewAnn != null && isDbView) {
                return
            }

            if (isDbView) {
                entityClass.addAnnotation("@com.telsaria.cuba.core.global.DbView").shortenReferences()
            } else dbViewAnn?.delete()
        }
    }

    private fun checkDdlGeneration(entity: Entity, entityClass: KtClassOrObject) {
        if (entityClass.findAnnotation("com.telsaria.cuba.core.global.DesignSupport") == null
                && Entity.isSupportDdlGeneration(project)) {
            val isEmptyDdlGeneration = entity.isEmptyDdlGeneration
            val ann: KtAnnotationEntry? = entityClass.findAnnotation("com.telsaria.cuba.core.global.DdlGeneration")
            if (ann == null) {
                if (isEmptyDdlGeneration) return

                val annotation = createDdlGenerationAnnotation(entity)
                entityClass.addAnnotation(annotation).shortenReferences()
            } else {
                if (isEmptyDdlGeneration) {
                    ann.delete()
                    return
                }

                val annotation = createDdlGenerationAnnotation(entity)
                if (!ComparisonUtil.isEquals(ann.text, annotation.text, ComparisonPolicy.IGNORE_WHITESPACES)) {
                    (ann.replace(annotation) as KtElement).shortenReferences()
                }
            }
        }
    }

    /**
     * The trailing newline makes the created annotation entry carry its own line break when
     * inserted.
     */
    private fun createDdlGenerationAnnotation(entity: Entity) =
            elementFactory.createAnnotationEntry(EntityWriterUtils.createDdlGenerationAnnotationSource(entity,
                    Annotation.GenerationStrategy.KOTLIN) + "\n")

    /**
     * Only acts when a DesignSupport annotation exists or DDL generation is not supported. The
     * processed value has its double quotes turned into single quotes before wrapping. An existing
     * annotation whose processed value is null or empty is deleted.
     */
    private fun checkDesignSupport(entity: Entity, entityClass: KtClassOrObject) {
        val designSupportAnn = entityClass.findAnnotation("com.telsaria.cuba.core.global.DesignSupport")
        if (designSupportAnn == null && Entity.isSupportDdlGeneration(project)) return

        val processedDesignSupport = EntityWriterUtils.processedDesignSupport(entity)

        if (designSupportAnn == null) {
            if (processedDesignSupport == null || processedDesignSupport.length() == 0) return

            val context = "@com.telsaria.cuba.core.global.DesignSupport(" +
                    AnnotationHelper.wrap(processedDesignSupport.toString().replace('"', '\'')) + ")"
            entityClass.addAnnotation(context).shortenReferences()
        } else {
            if (processedDesignSupport != null && processedDesignSupport.length() != 0) {
                designSupportAnn.addOrReplaceArgument("value",
                        AnnotationHelper.wrap(processedDesignSupport.toString().replace('"', '\'')))
            } else {
                designSupportAnn.delete()
            }
        }
    }

    private fun checkEmbeddableAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        entityClass.checkPlainAnnotation("javax.persistence.Embeddable", entity.isEmbeddable)
    }

    private fun checkPublishEvents(entity: Entity, entityClass: KtClassOrObject) {
        entityClass.checkPlainAnnotation("com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents",
                entity.isPublishEntityChangedEvents)
    }

    /**
     * Presence-only toggle for an annotation without arguments: it is added when `needed` is true
     * and missing, and deleted when `needed` is false and present.
     */
    private fun KtClassOrObject.checkPlainAnnotation(fqn: String, needed: Boolean) {
        val ann = findAnnotation(fqn)
        if (ann == null) {
            if (needed) {
                addAnnotation("@$fqn").shortenReferences()
            }
        } else {
            if (needed) {
                return
            } else ann.delete()
        }
    }

    private fun checkInheritanceAnnotations(entity: Entity, entityClass: KtClassOrObject) {
        checkInheritanceAnnotation(entity, entityClass)
        checkDiscriminatorColumnAnnotation(entity, entityClass)
        checkPrimaryKeyAnnotation(entity, entityClass)
    }

    /**
     * Reconciliation runs in a fixed sequence. First it deletes annotated properties that have no
     * attribute. Then it matches the remaining properties to attributes and edits them in place.
     * It then generates properties for attributes left unmatched, and finally reorders properties
     * to the attribute order. Timing for the modify and sort steps is logged at debug level.
     */
    internal fun fieldsToPsi(entity: Entity, entityClass: KtClassOrObject) {
        deleteUnusedFields(entity, entityClass)

        val attrsWithProps = getExistingFields(entity, entityClass)

        var start = System.currentTimeMillis()

        attrsWithProps.forEach { attr, prop ->
            modifyAttribute(entity, attr, prop)
        }

        log.debug("[perf] EntitySourceParser.modifyAttribute(all attributes). Size: ${attrsWithProps.size}." +
                " Time: ${System.currentTimeMillis() - start} ms")

        // Attributes with no matched property are passed to `generateProperty`, which skips any
        // attribute without `isCreateField`.
        val attrsToInsert = getPropsToInsert(entity, attrsWithProps)
        attrsToInsert.forEach { attr ->
            generateProperty(entityClass, entity, attr)
        }
        start = System.currentTimeMillis()
        sortAttributes(entity, entityClass)
        log.debug("[perf] sortAttributes ${System.currentTimeMillis() - start} ms")
    }

    // moves properties so that their order matches the order of the entity attributes
    private fun sortAttributes(entity: Entity, entityClass: KtClassOrObject) {
        val allAttributes = entity.attributesWithField

        // The list is re-read after every move because `moveProperty` replaces the moved property
        // with a copy. Example: attributes [a, b] and properties [b, a]. At i = 0, a is found at
        // index 1 and moved before b, giving [a, b]. At i = 1, b is already at index 1.
        var properties = entityClass.declarations.filterIsInstance<KtProperty>()
        for (i in allAttributes.indices) {
            val attribute = allAttributes[i]
            val propIndex = properties.indexOfFirst { it.name == attribute.name }
            // Indices refer to all properties of the class, including ones that are not
            // attributes, so a move happens only when both positions exist in the property list.
            if (propIndex != i && propIndex in properties.indices && i in properties.indices) {
                moveProperty(entityClass, properties[propIndex], properties[i])
                properties = entityClass.declarations.filterIsInstance<KtProperty>()
            }
        }
    }

    /**
     * Copies the property, deletes the original, then inserts the copy before the target with a
     * blank line after it; callers must use the returned copy, not `movingProp`.
     */
    private fun moveProperty(entityClass: KtClassOrObject, movingProp: KtProperty, propToInsertBefore: KtProperty) {
        var newProp = movingProp.copy() as KtProperty
        movingProp.delete()

        newProp = entityClass.addDeclarationBefore(newProp, propToInsertBefore)

        newProp.parent.addAfter(newLine, newProp)
    }

    /**
     * Each marker interface is driven by its own model flag. Adding an interface also inserts its
     * implementation members, and removing one deletes every property or function whose name
     * matches a member of that implementation.
     */
    internal fun interfacesToSource(entity: Entity, entityClass: KtClassOrObject) {
        checkInterface(entity, entityClass, entity.isVersioned, "com.telsaria.cuba.core.entity.Versioned")
        checkInterface(entity, entityClass, entity.isSoftDelete, "com.telsaria.cuba.core.entity.SoftDelete")
        checkInterface(entity, entityClass, entity.isUpdatable, "com.telsaria.cuba.core.entity.Updatable")
        checkInterface(entity, entityClass, entity.isCreatable, "com.telsaria.cuba.core.entity.Creatable")
        checkInterface(entity, entityClass, entity.isHasUuid, "com.telsaria.cuba.core.entity.HasUuid")
    }

    internal fun methodBasedAttributesToSource(entity: Entity, entityClass: KtClassOrObject) {
        val metaPropertyGetters = ArrayList<KtNamedFunction>()
        for (function in entityClass.declarations.filterIsInstance<KtNamedFunction>()) {
            val name = function.name ?: continue

            if (name.isGetter() && function.hasAnnotation("com.telsaria.chile.core.annotations.MetaProperty")) {
                // A getter is skipped when a property of the derived name exists and
                // `AttributeUtil.isPersistent` reports its light-class field as not persistent.
                val property = entityClass.findPropertyByName(name.getterToProperty()) as? KtProperty
                if (property != null && !AttributeUtil.isPersistent(property.propertyToJavaField())) {
                    continue
                }
                metaPropertyGetters.add(function)
            }
        }

        val attributesBasedOnMethods = entity.attributes
                .filter { entityAttribute -> entityAttribute.isTransient && !entityAttribute.isCreateField }

        if (metaPropertyGetters.isEmpty() && attributesBasedOnMethods.isEmpty()) {
            return
        }

        val newMethodBasedProps: Map<String, KtFunction> = metaPropertyGetters.associateBy { it.name!!.getterToProperty() }

        val oldMethodBasedProps: Map<String, EntityAttribute> = attributesBasedOnMethods.associateBy { it.name!! }

        // `partition` splits the getters: the first list holds names that have a model attribute,
        // the second holds names that do not.
        val (modifyingAttrs, deletingAttrs) = newMethodBasedProps.entries.partition { (newPropName, _) ->
            oldMethodBasedProps.containsKey(newPropName)
        }

        modifyingAttrs.forEach { (field, getter) ->
            val attr = oldMethodBasedProps[field]!!
            modifyMethodBasedAttribute(entity, attr, getter)
        }

        val deletingGetterNames = HashSet<String>()

        deletingAttrs.forEach { (_, getter) ->
            getter.delete()
            deletingGetterNames.add(getter.name!!)
        }

        // Keeps `entity.methods` consistent with the getters just deleted, since later stages
        // compare against these records.
        entity.methods.removeIf { method -> deletingGetterNames.contains(method.name) }

        val insertingProps = LinkedList<String>()
        for ((attrName, attr) in oldMethodBasedProps) {
            if (!newMethodBasedProps.containsKey(attrName)) {
                val method = generateGetter(entity, attr, entityClass)
                // The `Method` record is added only once, even when this runs repeatedly for the
                // same attribute.
                if (!entity.methods.contains(method.method)) {
                    entity.methods.add(method.method)
                }
                insertingProps.add(method.implementation)
            }
        }

        insertMethods(entityClass, insertingProps)
    }

    /**
     * Makes the first non-interface supertype entry match the model parent. For
     * `BaseGenericIdEntity` with a composite key type, the expected name becomes `<parent
     * fqn><<key fqn>>`. The entry is replaced, or added when missing, as a constructor call such
     * as `Parent()`. When the parent's PsiClass cannot be found, a warning is logged and nothing
     * changes.
     */
    internal fun parentToSource(entity: Entity, entityClass: KtClassOrObject) {
        val parent = entity.parent ?: return

        val compKeyType = entity.compKeyType
        val typeArgs = if ("com.telsaria.cuba.core.entity.BaseGenericIdEntity" == parent.fqn && compKeyType != null) {
            "<${compKeyType.fqn}>"
        } else ""

        val parentPsiClass = getEntityPsiClass(parent)

        if (parentPsiClass == null) {
            log.warn("PsiClass not found for: ${parent.fqn}")
            return
        }

        val parentClassName = parentPsiClass.getFqn() + typeArgs

        val entityParent = entityClass.superTypeListEntries
                .find { it.typeReference?.getType()?.isInterface() == false }

        // The existing superclass is rendered from its type constructor with the source-code type
        // renderer so it can be compared as a string with `parentClassName`.
        val entityParentClass = entityParent?.typeReference?.getType()?.constructor?.let {
            typeRenderer.renderTypeConstructor(it)
        }

        if (entityParentClass == parentClassName) return

        val newEntityParent = if (entityParent != null) {
            entityParent.replace(elementFactory.createSuperTypeCallEntry("$parentClassName()"))
        } else {
            entityClass.addSuperTypeListEntry(elementFactory.createSuperTypeCallEntry("$parentClassName()"))
        }
        (newEntityParent as KtElement).shortenReferences()
    }

    /**
     * A mapped superclass must be `open` for subclasses to extend it. The modifier is only added
     * here; clearing the flag does not remove it.
     */
    internal fun typeToSource(entity: Entity, entityClass: KtClassOrObject) {
        if (!entityClass.hasModifier(KtTokens.OPEN_KEYWORD) && entity.isMappedSuperclass) {
            with(entityClass) {
                addModifier(KtTokens.OPEN_KEYWORD)
            }
        }
    }

    private fun checkInterface(entity: Entity, entityClass: KtClassOrObject, requiredInterface: Boolean, entityInterfaceClass: String) {
        // An interface counts as present when a supertype entry's resolved type renders exactly as
        // the given fully qualified name.
        val entityInterface = entityClass.superTypeListEntries
                .find { it.typeReference?.getType()?.asString() == entityInterfaceClass }
        if (requiredInterface && entityInterface == null) {
            entityClass.addSuperTypeListEntry(elementFactory.createSuperTypeEntry(entityInterfaceClass)).shortenReferences()
            insertImplementation(entity, entityClass, entityInterfaceClass)
        } else if (!requiredInterface && entityInterface != null) {
            entityClass.removeSuperTypeListEntry(entityInterface)
            removeImplementation(entity, entityClass, entityInterfaceClass)
        }
    }

    /**
     * Properties come from the interface implementation and are skipped when a property with the
     * same name already exists. Functions go through the `MethodImpl` overload of `insertMethods`,
     * which skips names that already exist.
     */
    private fun insertImplementation(entity: Entity, entityClass: KtClassOrObject, interfaceFqn: String) {
        val interfaceImplementation = KtImplementationGenerator.implementInterface(interfaceFqn, !entity.isNonPersistent)

        for ((attrName, attr) in interfaceImplementation.attributes) {
            if (entityClass.declarations.any { it is KtProperty && it.name == attrName }) continue

            val propText = generateNewAttributeCode(attr, entity, entityClass)
            if (propText != null) {
                val prop = elementFactory.createProperty(propText)

                generateNewAttributeAnnotations(attr, entity).forEach { annotationText ->
                    prop.addAnnotation(annotationText)
                }

                addProperty(entityClass, prop)
            }
        }

        insertMethods(entityClass, interfaceImplementation.methods.values)
    }

    private fun removeImplementation(entity: Entity, entityClass: KtClassOrObject, interfaceFqn: String) {
        val interfaceImplementation = KtImplementationGenerator.implementInterface(interfaceFqn, !entity.isNonPersistent)

        entityClass.declarations.forEach {
            if (it is KtProperty && interfaceImplementation.attributes.keys.contains(it.name)
                    || it is KtNamedFunction && interfaceImplementation.methods.keys.contains(it.name)) {
                it.delete()
            }
        }
    }

    private fun checkNamePattern(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("com.telsaria.chile.core.annotations.NamePattern")
        if (ann != null) {
            if (!entity.namePattern.isNullOrEmpty()) {
                ann.addOrReplaceArgument("value", "\"${entity.namePattern.escape()}\"")
            } else {
                ann.delete()
            }
        } else {
            if (!entity.namePattern.isNullOrEmpty())
                entityClass.addAnnotation(FqName("com.telsaria.chile.core.annotations.NamePattern"),
                        "\"${entity.namePattern.escape()}\"")
        }
    }

    private fun checkEntityAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("javax.persistence.Entity")
        if (ann == null) {
            if (entity.isEmbeddable || entity.name.isNullOrEmpty() || entity.isMetaClass || entity.isMappedSuperclass) {
                return
            }

            entityClass.addAnnotation(FqName("javax.persistence.Entity"), "name = \"${entity.name}\"")
        } else {
            if (entity.isEmbeddable || entity.name.isNullOrEmpty() || entity.isMetaClass || entity.isMappedSuperclass) {
                ann.delete()
            } else {
                ann.addOrReplaceArgument("name", "\"${entity.name}\"")
            }
        }
    }

    private fun checkMappedSuperclassAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("javax.persistence.MappedSuperclass")
        if (ann == null) {
            if (!entity.isMappedSuperclass) {
                return
            }
            entityClass.addAnnotation(FqName("javax.persistence.MappedSuperclass"))
        } else {
            if (!entity.isMappedSuperclass) {
                ann.delete()
            }
        }
    }

    private fun checkTableAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("javax.persistence.Table")
        if (ann == null) {
            if (entity.table.isNullOrEmpty()) return

            val tableAnnotation = createTableAnnotation(entity)
            entityClass.addAnnotation(tableAnnotation).shortenReferences()
        } else {
            if (entity.table.isNullOrEmpty()) {
                ann.delete()
            } else {
                val tableAnnotation = createTableAnnotation(entity)
                if (!ComparisonUtil.isEquals(ann.text, tableAnnotation.text, ComparisonPolicy.IGNORE_WHITESPACES)) {
                    (ann.replace(tableAnnotation) as KtElement).shortenReferences()
                }
            }
        }
    }

    private fun checkDiscriminatorAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        fun createDiscriminatorValueAnnotation(entity: Entity): KtAnnotationEntry =
                elementFactory.createAnnotationEntry("@javax.persistence.DiscriminatorValue(\"${entity.discriminator}\")\n")

        val ann = entityClass.findAnnotation("javax.persistence.DiscriminatorValue")
        if (ann == null) {
            if (entity.discriminator.isNullOrEmpty()) return

            val discriminatorAnnotation = createDiscriminatorValueAnnotation(entity)
            entityClass.addAnnotation(discriminatorAnnotation).shortenReferences()
        } else {
            if (entity.discriminator.isNullOrEmpty()) {
                ann.delete()
            } else {
                val discriminatorAnnotation = createDiscriminatorValueAnnotation(entity)
                if (!ComparisonUtil.isEquals(ann.text, discriminatorAnnotation.text, ComparisonPolicy.IGNORE_WHITESPACES)) {
                    (ann.replace(discriminatorAnnotation) as KtElement).shortenReferences()
                }
            }
        }
    }

    private fun createTableAnnotation(entity: Entity): KtAnnotationEntry {
        var indexesStr = ""
        var uniqueConstraintsStr = ""

        if (entity.indexes.isNotEmpty()) {
            indexesStr = ", indexes = " + EntityWriterUtils.convertIndex(entity.indexes, Annotation.GenerationStrategy.KOTLIN)
        }

        if (entity.uniqueConstraints.isNotEmpty()) {
            uniqueConstraintsStr = ", uniqueConstraints = " +
                    EntityWriterUtils.convertUniqueConstraint(entity.uniqueConstraints, Annotation.GenerationStrategy.KOTLIN)
        }

        val annotationString = "@javax.persistence.Table(name = \"${entity.table}\"" + indexesStr + uniqueConstraintsStr + ")\n"

        return elementFactory.createAnnotationEntry(annotationString)
    }

    /**
     * The strategy is written as `javax.persistence.InheritanceType.<type>` and shortened. A null
     * inheritance type removes the annotation.
     */
    private fun checkInheritanceAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("javax.persistence.Inheritance")
        val inheritanceType = entity.inheritanceType
        if (ann != null) {
            if (inheritanceType != null) {
                ann.addOrReplaceArgument("strategy", "javax.persistence.InheritanceType.$inheritanceType").shortenReferences()
            } else
                ann.delete()
        } else {
            if (inheritanceType != null) {
                entityClass.addAnnotation("@javax.persistence.Inheritance(strategy = javax.persistence.InheritanceType.$inheritanceType)")
                        .shortenReferences()
            }
        }
    }

    /**
     * The annotation exists only while a column name or a discriminator type is set. Each argument
     * is then added, replaced or removed on its own. A length equal to "31" is left out of the
     * annotation and removed from an existing one. Example: name TYPE, type STRING and length "31"
     * give `name` and `discriminatorType` arguments only.
     */
    private fun checkDiscriminatorColumnAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("javax.persistence.DiscriminatorColumn")
        val discriminatorColumnName = entity.discriminatorColumnName
        val discriminatorType = entity.discriminatorType
        val discriminatorLength: String = entity.discriminatorLength
        if (ann != null) {
            if (discriminatorColumnName.isNullOrBlank() && discriminatorType == null) {
                ann.delete()
                return
            }

            if (discriminatorColumnName.isNullOrBlank()) {
                ann.removeArgument("name")
            } else {
                ann.addOrReplaceArgument("name", AnnotationHelper.wrap(discriminatorColumnName))
            }

            if (discriminatorType == null) {
                ann.removeArgument("discriminatorType")
            } else {
                ann.addOrReplaceArgument("discriminatorType", "javax.persistence.DiscriminatorType.${entity.discriminatorType}")
                        .shortenReferences()
            }

            if (discriminatorLength == "31") {
                ann.removeArgument("length")
            } else {
                ann.addOrReplaceArgument("length", discriminatorLength)
            }
        } else {
            if (discriminatorColumnName.isNullOrBlank() && discriminatorType == null) {
                return
            }

            val arguments = mutableListOf<String>()

            if (!discriminatorColumnName.isNullOrBlank()) {
                arguments.add("name = ${AnnotationHelper.wrap(discriminatorColumnName)}")
            }

            if (discriminatorType != null) {
                arguments.add("discriminatorType = javax.persistence.DiscriminatorType.${entity.discriminatorType}")
            }
            if (discriminatorLength != "31") {
                arguments.add("length = $discriminatorLength")
            }

            entityClass.addAnnotation(arguments.joinToString(", ", "@javax.persistence.DiscriminatorColumn(", ")"))
                    .shortenReferences()
        }
    }

    /**
     * Kept while either the column name or the referenced column name is non-blank; each of the
     * two arguments is then added, replaced or removed independently.
     */
    private fun checkPrimaryKeyAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("javax.persistence.PrimaryKeyJoinColumn")
        val name = entity.primaryKeyJoinColumnName
        val referencedColumnName = entity.primaryKeyReferencedColumnName
        if (ann != null) {
            if (name.isNullOrBlank() && referencedColumnName.isNullOrBlank()) {
                ann.delete()
                return
            }

            if (name.isNullOrBlank()) {
                ann.removeArgument("name")
            } else {
                ann.addOrReplaceArgument("name", AnnotationHelper.wrap(name))
            }

            if (referencedColumnName.isNullOrBlank()) {
                ann.removeArgument("referencedColumnName")
            } else {
                ann.addOrReplaceArgument("referencedColumnName", AnnotationHelper.wrap(referencedColumnName))
            }
        } else {
            if (name.isNullOrBlank() && referencedColumnName.isNullOrBlank()) {
                return
            }

            val arguments = mutableListOf<String>()
            if (!name.isNullOrBlank()) {
                arguments.add("name = ${AnnotationHelper.wrap(name)}")
            }

            if (!referencedColumnName.isNullOrBlank()) {
                arguments.add("referencedColumnName = ${AnnotationHelper.wrap(referencedColumnName)}")
            }

            entityClass.addAnnotation(arguments.joinToString(", ", "@javax.persistence.PrimaryKeyJoinColumn(", ")"))
                    .shortenReferences()
        }
    }

    /**
     * Returns null without changes unless the attribute has `isCreateField`. Otherwise it builds
     * the property text, applies read-only, annotates and inserts the property. Enum attributes
     * also get wrapper accessors, with a setter only when not read-only. A string or embedded id
     * also gets overriding `getId` and `setId` functions.
     */
    private fun generateProperty(entityClass: KtClassOrObject, entity: Entity, attrToInsert: EntityAttribute): KtProperty? {
        if (!attrToInsert.isCreateField) return null

        val propText = generateNewAttributeCode(attrToInsert, entity, entityClass)
        if (propText != null) {
            val prop = elementFactory.createProperty(propText)
            setReadOnly(prop, attrToInsert.isReadOnly)

            generateNewAttributeAnnotations(attrToInsert, entity).forEach { annotationText ->
                prop.addAnnotation(annotationText)
            }

            val generatedProp = addProperty(entityClass, prop)

            val type = attrToInsert.type
            val embedded = type is Entity && attrToInsert.isEmbedded
            if (attrToInsert.isEnum) {
                if (!attrToInsert.isReadOnly) {
                    val setter = generateSetter(entity, attrToInsert, entityClass)
                    if (!entity.methods.contains(setter.method)) {
                        entity.methods.add(setter.method)
                    }

                    insertMethods(entityClass, listOf(setter))
                }

                val getter = generateGetter(entity, attrToInsert, entityClass)
                if (!entity.methods.contains(getter.method)) {
                    entity.methods.add(getter.method)
                }

                insertMethods(entityClass, listOf(getter))
            }

            if (attrToInsert.isId && (type == Datatypes.BasicDatatype.String || embedded)) {
                // `GETTER_TEMPLATE` with ("Id", name, type) gives `fun getId(): <type> = <name>`.
                // `SETTER_TEMPLATE_INHERITED` with the fourth argument "id" gives `fun setId(id:
                // <type>) { this.<name> = id }`.
                insertMethods(entityClass, listOf("override " + String.format(GETTER_TEMPLATE, "Id",
                        attrToInsert.name, attrToInsert.renderType(entityClass))))

                insertMethods(entityClass, listOf("override " + String.format(SETTER_TEMPLATE_INHERITED, "Id",
                        attrToInsert.name, attrToInsert.renderType(entityClass), "id")))
            }

            return generatedProp as KtProperty
        }
        return null
    }

    /**
     * Inserts a declaration after the last property, or after the class body's opening brace when
     * there is none, then pads both sides to a blank line. If the whitespace after the last
     * property spans one line, a two-line break is inserted there and used as the anchor.
     * Functions also come through here, so they land directly after the properties.
     */
    private fun addProperty(entityClass: KtClassOrObject, generatedField: KtDeclaration): KtDeclaration {
        var anchor: PsiElement? = entityClass.declarations.filterIsInstance<KtProperty>().lastOrNull()

        if (anchor == null) {
            anchor = entityClass.getOrCreateBody().lBrace
        }

        if (!anchor.isLBrace() && anchor != null && anchor.nextSibling is PsiWhiteSpace) {
            anchor = anchor.nextSibling as PsiWhiteSpace

            if (anchor.getLineCount() == 1) {
                anchor = anchor.parent.addAfter(newLine, anchor)
            }
        }

        val generated = entityClass.addDeclarationAfter(generatedField, anchor)

        val generatedRef = generated.shortenReferences()

        // A neighbour that is a declaration gets a full blank line. Whitespace that counts fewer
        // than two lines is topped up, for example one-line whitespace gets one extra newline.
        val prev = generatedRef.prevSibling
        if (prev is KtDeclaration) {
            generatedRef.parent.addBefore(newLine, generatedRef)
        } else if (prev is PsiWhiteSpace && prev.getLineCount() < 2) {
            generatedRef.parent.addBefore(getLinesAddition(prev), generatedRef)
        }

        val next = generatedRef.nextSibling
        if (next is KtDeclaration) {
            generatedRef.parent.addAfter(newLine, generatedRef)
        } else if (next is PsiWhiteSpace && next.getLineCount() < 2) {
            generatedRef.parent.addAfter(getLinesAddition(next), generatedRef)
        }

        return generatedRef
    }

    /**
     * Callers pass whitespace that counts fewer than two lines, so the addition is 1 or 2, both
     * present in `lines`. Example: a count of 1 gives 2 - 1 = 1, one newline element.
     */
    private fun getLinesAddition(whiteSpace: PsiWhiteSpace): PsiElement {
        val addition = 2 - whiteSpace.getLineCount()
        return lines[addition] ?: elementFactory.createWhiteSpace()
    }

    private fun addFunction(entityClass: KtClassOrObject, createdMethod: KtNamedFunction) {
        addProperty(entityClass, createdMethod)
    }

    private fun generateNewAttributeAnnotations(attr: EntityAttribute, entity: Entity): List<String> {
        val result = LinkedList<String>()
        attrAnnotations.values.forEach { annotation ->
            if (annotation.isInsert(attr, entity)) {
                result.add(annotationRenderer.render(annotation.generateModel(attr)))
            }
        }

        val unknownAnnotations = attr.unknownAnnotations
        if (unknownAnnotations.isNotEmpty()) {
            val mutableUnknowns = ArrayList<String>(attr.unknownAnnotations.values)
            mutableUnknowns.reverse()
            result.addAll(mutableUnknowns)
        }

        if (attr.isSystemLevel) {
            result.add("@com.telsaria.cuba.core.entity.annotation.SystemLevel")
        }

        return result
    }

    /**
     * Example: attribute name with rendered type T and initializer null gives `var name: T =
     * null`. Enum attributes and interface-implementation attributes are made private, since
     * public access goes through the generated functions.
     */
    private fun generateNewAttributeCode(attribute: EntityAttribute, entity: Entity, context: KtElement): String? {
        val modifier = "private ".takeIf { attribute.isEnum || isImplInterfaceAttribute(attribute.name, entity) } ?: ""

        return modifier + "var ${attribute.name}: ${attribute.renderType(context)} = ${attribute.renderInitializer()}"
    }

    /**
     * True for "id" on every entity, and for the other names only when the matching interface flag
     * is on (for example "deleteTs" needs SoftDelete).
     */
    private fun isImplInterfaceAttribute(attrName: String, entity: Entity): Boolean {
        return entity.isVersioned && "version" == attrName ||
                entity.isSoftDelete && "deleteTs" == attrName ||
                entity.isSoftDelete && "deletedBy" == attrName ||
                entity.isUpdatable && "updateTs" == attrName ||
                entity.isUpdatable && "updatedBy" == attrName ||
                entity.isCreatable && "createTs" == attrName ||
                entity.isCreatable && "createdBy" == attrName ||
                entity.isHasUuid && "uuid" == attrName ||
                "id" == attrName
    }

    /**
     * A to-many association renders as a nullable collection of the non-null element type, for
     * example `kotlin.collections.MutableList<Elem>?`. An enum attribute renders its stored id
     * type, resolved from `java.lang.<id type>` and converted to Kotlin, as nullable. An enum
     * attribute whose type is not an Enum fails with `error`. Every other type uses the nullable
     * resolved FQN.
     */
    private fun EntityAttribute.renderType(context: KtElement): String {
        if (this.isClass && cardinality != null && cardinality!!.isMany) {
            return getCollectionType(collectionType) + '<' + getTypeFqn(this, false, context) + ">?"
        } else if (this.isEnum) {
            return (this.type as? com.telsaria.studio.backend.model.Enum)?.let {
                ("java.lang." + it.type.id).convertJavaTypeToKotlinTypeIfNeeded(this@KtEntityWriter.project) + "?"
            } ?: error("Entity attribute of the Enum type should have enum datatype")
        } else {
            return getTypeFqn(this, context = context)
        }
    }

    /**
     * A to-many association starts as an empty collection from `getCollectionConstructor`, a
     * mandatory Boolean as `false`, and everything else as `null`.
     */
    private fun EntityAttribute.renderInitializer(): String {
        if (this.isClass && cardinality != null && cardinality!!.isMany) {
            return getCollectionConstructor(collectionType!!)
        } else if (this.isMandatory && this.type === Datatypes.BasicDatatype.Boolean) {
            return "false"
        } else if (this.type is com.telsaria.studio.backend.model.Enum) {
            return "null"
        } else
            return "null"
    }

    /**
     * The Java type text from `EntityWriterUtils` is parsed and resolved to a Kotlin type in the
     * context element's module, then rendered as source code. An empty string is returned when
     * resolution fails.
     */
    private fun getTypeFqn(attribute: EntityAttribute, nullable: Boolean = true, context: KtElement): String {
        val javaType = javaPsiFacade.parserFacade.createTypeFromText(EntityWriterUtils.getTypeFqn(attribute), null)
        val type = javaType.resolveToKotlinType(kotlinCacheService.getResolutionFacade(listOf(context)))

        if (type != null) {
            val rendered = typeRenderer.renderType(type)
            return if (nullable) "$rendered?" else rendered
        }
        return ""
    }

    /**
     * Collects the attributes not matched to any property by `getExistingFields`, in the entity's
     * attribute order.
     */
    private fun getPropsToInsert(entity: Entity, existingProps: LinkedHashMap<EntityAttribute, KtProperty>): List<EntityAttribute> {
        val result = ArrayList<EntityAttribute>()
        for (ea in entity.attributes) {
            if (!existingProps.containsKey(ea)) {
                result.add(ea)
            }
        }

        return result
    }

    /**
     * Updates a matched property in place. It skips unknown-type attributes, unnamed properties,
     * and properties without an explicit type. It renames and retypes the property; a type change
     * also resets the initializer. It then applies read-only and reconciles annotations. For
     * enums, a rename or a getter whose recorded type differs from the resolved type causes the
     * wrapper accessors to be regenerated.
     */
    private fun modifyAttribute(entity: Entity, attribute: EntityAttribute, attrProp: KtProperty) {
        val propName = attrProp.name
        if (attribute.isUnknownType || propName == null) return

        val propType = attrProp.typeReference?.getType()?.asString() ?: return
        var renaming = false

        if (propName != attribute.name) {
            renaming = true
            attrProp.setName(attribute.name)
        }

        val generatedType = attribute.renderType(attrProp)

        // Both sides are compared as rendered strings, so the same type written differently also
        // triggers a rewrite.
        if (propType != generatedType) {
            attrProp.typeReference!!.replace(elementFactory.createType(generatedType))
            modifyValue(attribute, attrProp)
        }

        setReadOnly(attrProp, attribute.isReadOnly)
        attrProp.shortenReferences()

        if (!renaming && attribute.isEnum) {
            val getterName = "get${propName.substring(0, 1).toUpperCase()}${propName.substring(1)}"
            val oldMethod = entity.methods.find { getterName == it.name }

            if (oldMethod != null && getTypeFqn(attribute, context = attrProp) != oldMethod.type) {
                renaming = true
            }
        }

        modifyExistingAnnotations(entity, attribute, attrProp)

        addNewAnnotations(entity, attribute, attrProp)

        // The old accessors are found through the pre-rename `propName` and deleted before new
        // ones are generated from the attribute's current name. The new records are appended to
        // `entity.methods`.
        if (renaming && attribute.isEnum) {
            val entityClass = attrProp.containingClass()
            attrProp.getter?.delete()
            attrProp.setter?.delete()
            val oldCapitalized = StringUtil.capitalizeWithJavaBeanConvention(propName)
            entityClass?.findFunctionByName("get$oldCapitalized")?.delete()
            entityClass?.findFunctionByName("set$oldCapitalized")?.delete()

            val methods = LinkedList<String>()
            val getter = generateGetter(entity, attribute, attrProp)
            methods.add(getter.implementation)
            entity.methods.add(getter.method)

            if (!attribute.isReadOnly) {
                val setter = generateSetter(entity, attribute, attrProp)
                methods.add(setter.implementation)
                entity.methods.add(setter.method)
            }
            entityClass?.let { insertMethods(it, methods) }
        }
    }

    private fun modifyValue(attribute: EntityAttribute, attrProp: KtProperty) {
        val init = attribute.renderInitializer()
        attrProp.setInitializer(elementFactory.createExpression(init))
    }

    private fun generateGetter(entity: Entity, attr: EntityAttribute, context: KtElement): MethodImpl {
        val name = attr.name
        val capitalized: String = StringUtil.capitalizeWithJavaBeanConvention(name)
        val attrType = generateAttributeType(attr, context)
        var prefix = ""
        val getter: String
        if (attr.isEnum) {
            getter = String.format(ENUM_GETTER_TEMPLATE, capitalized, name, attr.type!!.fqn)
        } else if (attr.isTransient && !attr.isCreateField) {
            val annotation = attrAnnotations["MetaProperty"] as MetaPropertyAnnotation
            val metaProperty = annotationRenderer.render(annotation.generateModel(attr))

            if (!entity.isNonPersistent) {
                prefix += "@javax.persistence.Transient\n"
            }

            getter = prefix + metaProperty + "\n" + String.format(GETTER_TEMPLATE, capitalized, null, attrType)
        } else {
            if (methodNeedOverrideAnnotation(entity, attr)) {
                prefix = "override "
            }
            getter = prefix + String.format(GETTER_TEMPLATE, capitalized, name, attrType)
        }

        // The `Method` record mirrors the generated getter and is what other stages compare and
        // store in `entity.methods`.
        val method = Method()
        method.type = attrType
        method.modifiers = "public"
        method.name = "get$capitalized"

        if (attr.isTransient && !attr.isCreateField) {
            method.annotations.add("Transient")
            method.annotations.add("MetaProperty")
        }

        return MethodImpl(method, getter)
    }

    private fun methodNeedOverrideAnnotation(entity: Entity, attribute: EntityAttribute): Boolean {
        return isImplInterfaceAttribute(attribute.name, entity)
    }

    /**
     * Does nothing when the class has no properties. Otherwise it keeps only methods whose name
     * matches no existing function, so regenerating the same accessor twice does not duplicate it.
     */
    private fun insertMethods(entityClass: KtClassOrObject, methods: Collection<MethodImpl>) {
        if (entityClass.declarations.filterIsInstance<KtProperty>().isEmpty()) return
        val insertingMethods = mutableListOf<String>()

        methods.forEach { method ->
            if (entityClass.declarations.filterIsInstance<KtFunction>().none { it.name == method.method.name }) {
                insertingMethods.add(method.implementation)
            }
        }

        insertMethods(entityClass, insertingMethods)
    }

    /**
     * An enum setter stores the enum's `id` into the backing property. Other setters assign
     * directly and are marked `override` for interface attributes. The record uses type "void"
     * with one parameter named after the attribute.
     */
    private fun generateSetter(entity: Entity, attr: EntityAttribute, context: KtElement): MethodImpl {
        val name = attr.name
        val capitalized: String = StringUtil.capitalizeWithJavaBeanConvention(name)
        val attrType = generateAttributeType(attr, context)

        val setter: String
        if (attr.isEnum) {
            setter = String.format(ENUM_SETTER_TEMPLATE, capitalized, name, attrType)
        } else {
            val prefix = "override ".takeIf { methodNeedOverrideAnnotation(entity, attr) } ?: ""
            setter = prefix + String.format(SETTER_TEMPLATE, capitalized, name, attrType)
        }

        val method = Method()
        method.type = "void"
        method.name = "set$capitalized"
        method.modifiers = "public"
        method.paramNames = arrayOf(name)
        method.signature = arrayOf(attrType)

        return MethodImpl(method, setter)
    }

    /**
     * For a to-many association with a collection type, the nullable element type is wrapped, for
     * example `<collection fqn><Elem?>`. A missing collection type only logs a warning and returns
     * the bare element type.
     */
    private fun generateAttributeType(attribute: EntityAttribute, context: KtElement): String {
        var type: String = getTypeFqn(attribute, context = context)

        if (attribute.isClass && attribute.isCardinalityMany) {
            val collectionType = attribute.collectionType
            if (collectionType == null) {
                log.warn("A collection type is missing for the association attribute '${attribute.name}' with many cardinality.")
            } else {
                type = collectionType.fqn + '<' + type + '>'
            }
        }
        return type
    }

    /**
     * Annotations whose class cannot be resolved are skipped. Resolved ones are dispatched by
     * their simple class name, which is the key used by `attrAnnotations`.
     */
    private fun modifyExistingAnnotations(entity: Entity, attribute: EntityAttribute, modifierListOwner: KtDeclaration) {
        modifierListOwner.annotationEntries.forEach { annotation ->
            val fqn = annotation.toAnnotationClass()?.getFqn()
            fqn?.let {
                val identifier: String = ClassUtil.extractClassName(fqn)
                processingModifyExistingAnnotations(entity, attribute, annotation, identifier)
                additionalProcessingModifyExistingAnnotations(attribute, annotation, identifier)
            }
        }
    }

    /**
     * Handles only annotations registered as modifiable. An annotation that should no longer be
     * present is deleted. Otherwise it is re-rendered only when `isChangeParams` sees a
     * difference. The comparison uses the short-names renderer to match the shortened text already
     * in the source; the replacement uses the full renderer and is shortened afterwards.
     */
    private fun processingModifyExistingAnnotations(entity: Entity, attribute: EntityAttribute, annotation: KtAnnotationEntry, identifier: String) {
        val currAnnotation = attrAnnotations[identifier]
        if (currAnnotation != null && currAnnotation.isModify) {
            if (currAnnotation.isInsert(attribute, entity)) {
                val existingParams = getExistingParams(annotation)
                val generateParams = getAnnotationParams(currAnnotation, attribute, shortNamesAnnotationRenderer)
                val knowAttrs = currAnnotation.knownAttributes(attribute)
                if (!isChangeParams(existingParams, generateParams, knowAttrs)) return

                val annotationStr = annotationRenderer.render(currAnnotation.generateModel(attribute,
                        getAnnotationParams(currAnnotation, attribute, annotationRenderer)))
                (annotation.replace(elementFactory.createAnnotationEntry(annotationStr)) as KtElement)
                        .shortenReferences()
            } else {
                annotation.delete()
            }

            return
        }
    }

    /**
     * Renders each model parameter to its source text; the size flag tells the renderer when the
     * parameter is the only one. Unknown parameters stored on the attribute are added last and
     * overwrite generated entries of the same name.
     */
    private fun getAnnotationParams(currAnnotation: Annotation, attribute: EntityAttribute, annotationRenderer: AnnotationRenderer): LinkedHashMap<String, String> {
        val model = currAnnotation.generateModel(attribute)
        val generatedParams = model.parameters
                .mapValues { (_, value) ->
                    buildString {
                        annotationRenderer.renderParameter(this, value, model.parameters.size == 1)
                    }
                }
        val result = LinkedHashMap(generatedParams.toMap())
        result.putAll(attribute.getAnnotationUnknownParams(currAnnotation.getName(attribute)))
        return result
    }

    /**
     * Extra rules keyed by simple name. `ReadOnly` is dropped when the attribute is not read-only.
     * `JoinTable` survives only on MANY_TO_MANY or ONE_TO_MANY attributes without the null join
     * table marker, and only the owning many-to-many side has its contents updated.
     */
    private fun additionalProcessingModifyExistingAnnotations(attribute: EntityAttribute, annotation: KtAnnotationEntry, identifier: String) {
        when (identifier) {
            "ReadOnly" -> {
                if (!attribute.isReadOnly)
                    annotation.delete()
            }

            "JoinColumns" -> {
                modifyJoinColumns(attribute, annotation)
            }

            "JoinTable" -> {
                if (attribute.cardinality == Cardinality.MANY_TO_MANY || attribute.cardinality == Cardinality.ONE_TO_MANY) {
                    if (attribute.joinTable == JoinTable.NULL_ANNOTATION) {
                        annotation.delete()
                        return
                    }
                    if (attribute.cardinality === Cardinality.MANY_TO_MANY && attribute.isOwner) {
                        modifyJoinTableAnnotation(attribute, annotation)
                    }
                } else {
                    annotation.delete()
                }
            }

            else -> Unit
        }
    }

    private fun modifyJoinTableAnnotation(attribute: EntityAttribute, joinTableAnnotation: KtAnnotationEntry) {
        val joinTable: JoinTable = attribute.joinTable
        if (attribute.cardinality === Cardinality.MANY_TO_MANY && joinTable !== JoinTable.NULL_ANNOTATION) {
            joinTableAnnotation.addOrReplaceArgument("name", AnnotationHelper.wrap(joinTable.name))
            joinTableAnnotation.valueArguments

            val inverseJoinColumns = joinTableAnnotation.getAnnotationArguments("inverseJoinColumns")
            if (inverseJoinColumns.size > 1) throw UnsupportedOperationException("Using several JoinColumn annotations is not supported yet")
            if (inverseJoinColumns.size == 1) {
                modifyJoinColumn(inverseJoinColumns[0], joinTable.inverseJoinColumn)
            }

            val joinColumns = joinTableAnnotation.getAnnotationArguments("joinColumns")
            if (joinColumns.size > 1) throw UnsupportedOperationException("Using several JoinColumn annotations is not supported yet")
            if (joinColumns.size == 1) {
                modifyJoinColumn(joinColumns[0], joinTable.joinColumn)
            }
        } else {
            joinTableAnnotation.delete()
        }
    }

    /**
     * Each of `referencedColumnName` and `name` is written when non-empty and removed otherwise.
     */
    private fun modifyJoinColumn(joinColumnAnn: KtCallExpression, joinColumn: JoinColumn) {
        if (!joinColumn.referencedColumnName.isNullOrEmpty()) {
            joinColumnAnn.addOrReplaceArgument("referencedColumnName", AnnotationHelper.wrap(joinColumn.referencedColumnName))
        } else {
            joinColumnAnn.removeArgument("referencedColumnName")
        }

        if (!joinColumn.name.isNullOrEmpty()) {
            joinColumnAnn.addOrReplaceArgument("name", AnnotationHelper.wrap(joinColumn.name))
        } else {
            joinColumnAnn.removeArgument("name")
        }
    }

    private fun modifyJoinColumns(attribute: EntityAttribute, annotation: KtAnnotationEntry) {
    }

    /**
     * Collects only named arguments as name-to-source-text pairs; positional arguments have a null
     * name and are dropped by the filter the unchecked cast depends on.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getExistingParams(annotation: KtAnnotationEntry): Map<String, String> {
        val arguments = annotation.valueArgumentList?.arguments ?: return emptyMap()
        return arguments.asSequence()
                .map { it.getArgumentName()?.asName?.identifier to it.getArgumentExpression()?.text }
                .filter { it.first != null && it.second != null }
                .toMap() as Map<String, String>
    }

    /**
     * Reports a change when the source has fewer arguments than generated, or when any known
     * attribute differs in text. A difference is tolerated when `equalsStaticValue` matches, for
     * example existing "LAZY" against generated "FetchType.LAZY".
     */
    private fun isChangeParams(existingParams: Map<String, String>, generateParams: Map<String, String>, knowAttrs: List<String>): Boolean {
        if (existingParams.size < generateParams.size) return true

        knowAttrs.forEach { attr ->
            val existingParam = existingParams[attr]
            val generateParam = generateParams[attr]

            if (existingParam != generateParam && !equalsStaticValue(existingParam, generateParam)) return true
        }

        return false
    }

    /**
     * True only when the generated text splits on dots into exactly two parts, the first being
     * TemporalType, DeletePolicy or FetchType, and the second equals the existing text.
     * "javax.persistence.FetchType.LAZY" has more parts and gives false.
     */
    private fun equalsStaticValue(existingValue: String?, generateValue: String?): Boolean {
        if (existingValue == null || generateValue == null) return false

        val splitValues = generateValue.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
        if (splitValues.size != 2) return false
        return ("TemporalType" == splitValues[0] || "DeletePolicy" == splitValues[0] || "FetchType" == splitValues[0])
                && splitValues[1] == existingValue
    }

    /**
     * Adds each registered annotation whose FQN for this attribute is absent and whose `isInsert`
     * holds, then shortens references across the whole declaration.
     */
    private fun addNewAnnotations(entity: Entity, attr: EntityAttribute, declaration: KtModifierListOwner) {
        attrAnnotations.values.forEach { annotation ->
            val fqn: String = annotation.getFqn(attr)

            if ((declaration as KtAnnotated).findAnnotation(fqn) == null && annotation.isInsert(attr, entity)) {
                val annotationStr = annotationRenderer.render(annotation.generateModel(attr))
                declaration.addAnnotation(elementFactory.createAnnotationEntry(annotationStr))
            }
        }

        declaration.shortenReferences()
    }

    private fun deleteUnusedFields(entity: Entity, entityClass: KtClassOrObject) {
        entityClass.declarations.forEach {
            if (it is KtProperty && !shouldNotBeDeleted(it)) {
                removeProperty(entity, it, false)
            }
        }
    }

    /**
     * Blank names are ignored. Without `forceDelete`, the property is deleted only when the entity
     * has no attribute of that name.
     */
    private fun removeProperty(entity: Entity, property: KtProperty, forceDelete: Boolean) {
        val fieldName = property.name
        if (StringUtils.isBlank(fieldName)) {
            return
        }

        if (forceDelete || !entity.hasAttribute(fieldName)) {
            property.delete()
        }
    }

    private fun getExistingFields(entity: Entity, entityClass: KtClassOrObject): LinkedHashMap<EntityAttribute, KtProperty> {
        val props = entityClass.declarations.filterIsInstance<KtProperty>()
        val attrs = LinkedHashMap<EntityAttribute, KtProperty>(props.size)
                .apply {
                    // Properties are visited last to first, so when two properties map to the same
                    // attribute, the earlier one in the source wins. The map key keeps the
                    // position of its first insertion.
                    for (i in (0..props.size - 1).reversed()) {
                        val prop = props[i]
                        val propName = prop.name
                        if (propName.isNullOrBlank())
                            continue

                        entity.getAttribute(propName)?.let {
                            put(it, prop)
                        }
                    }
                }

        return attrs
    }

    private fun shouldNotBeDeleted(property: KtProperty): Boolean {
        val annotationEntries = property.annotationEntries
        return isStatic(property)
                || isFinal(property)
                || isTransient(property)
                || annotationEntries.size == 0
                || annotationEntries.size == 1 && property.hasAnnotation("javax.persistence.Transient")
    }

    private fun isStatic(property: KtProperty): Boolean {
        // properties in kotlin can't be static
        return false
    }

    private fun isFinal(property: KtProperty): Boolean {
        return !property.isVar
    }

    private fun isTransient(property: KtProperty): Boolean {
        return property.findAnnotation(TRANSIENT_ANNOTATION_FQ_NAME) != null
    }

    /**
     * Read-only strips the private, protected and internal modifiers from the property. It then
     * adds a `private set` when there is no setter, taken from a throwaway property and placed
     * after a line break. Making a property writable removes `private` from its setter and deletes
     * the setter when it has no body.
     */
    private fun setReadOnly(property: KtProperty, readOnly: Boolean) {
        val setter = property.setter
        if (readOnly) {
            property.ensureModifierState(KtTokens.PRIVATE_KEYWORD, false)
            property.ensureModifierState(KtTokens.PROTECTED_KEYWORD, false)
            property.ensureModifierState(KtTokens.INTERNAL_KEYWORD, false)
        }
        if (setter == null && readOnly) {
            val privateSetter = elementFactory.createProperty("val x: String? = null\nprivate set").setter ?: throw NullPointerException()
            property.addAfter(privateSetter, property.add(newLine))
        } else if (setter != null && !readOnly) {
            setter.ensureModifierState(KtTokens.PRIVATE_KEYWORD, readOnly)
            if (!setter.hasBody()) {
                setter.delete()
            }
        }
    }

    private fun checkMetaClassAnnotation(entity: Entity, entityClass: KtClassOrObject) {
        val ann = entityClass.findAnnotation("com.telsaria.chile.core.annotations.MetaClass")
        if (ann == null) {
            if (!entity.isMetaClass) return

            val context = elementFactory.createAnnotationEntry("@com.telsaria.chile.core.annotations.MetaClass")
            context.addOrReplaceArgument("name", "\"${entity.name}\"")
            entityClass.addAnnotation(context).shortenReferences()
        } else {
            if (!entity.isMetaClass) {
                ann.delete()
            } else {
                ann.addOrReplaceArgument("name", "\"${entity.name}\"")
            }
        }
    }

    /**
     * Only for entities with a parent. While `isReplaceParent` is set, the positional argument is
     * written as `<Parent>::class`; when it is cleared, the annotation is deleted.
     */
    private fun checkExtendsAnnotation(entity: Entity, psiClass: KtClassOrObject) {
        val entityParent = entity.parent ?: return
        val ann = psiClass.findAnnotation("com.telsaria.cuba.core.entity.annotation.Extends")
        if (ann == null) {
            if (!entity.isReplaceParent) return

            val annotation = psiClass.addAnnotation("@com.telsaria.cuba.core.entity.annotation.Extends")
            annotation.addOrReplaceArgument(null, entityParent.className + "::class")
            annotation.shortenReferences()
        } else {
            if (!entity.isReplaceParent) {
                ann.delete()
            } else {
                ann.addOrReplaceArgument(null, entityParent.className + "::class")
                        .shortenReferences()
            }
        }
    }

    private fun checkAttributeOverrideAnnotation(entity: Entity, psiClass: KtClassOrObject) {
        if (entity.attributeOverrides.isEmpty()) return

        val ann = psiClass.findAnnotation("javax.persistence.AttributeOverrides")
        if (ann == null) {
            val overrides = entity.attributeOverrides.entries.map { (name, field) ->
                AttributeOverridesAnnotation.generateAttributeOverrideModel(name, field)
            }

            val model = AnnotationModel
                    .builder("javax.persistence.AttributeOverrides")
                    .add("value", ArrayParameter(overrides).multiline())
                    .build()

            psiClass.addAnnotation(annotationRenderer.render(model)).shortenReferences()
        }
    }

    /**
     * A PSI-backed entity carries its class directly. Any other entity is looked up by name
     * through `EntitySearch`, and a null or blank name gives null.
     */
    private fun getEntityPsiClass(entity: Entity): PsiClass? {
        if (entity is EntityPsi) {
            return entity.psiClass
        } else {
            val name = entity.name?.takeIf(String::isNotBlank) ?: return null
            return EntitySearch.getInstance(project).find(name)
        }
    }

    /**
     * Texts are trimmed of leading and trailing control and space characters before parsing. Each
     * function is anchored after the last property, so later entries in the list are placed ahead
     * of earlier ones.
     */
    private fun insertMethods(entityClass: KtClassOrObject, newMethods: List<String>) {
        newMethods.forEach { method ->
            addFunction(entityClass, elementFactory.createFunction(method.trim { it <= ' ' }))
        }
    }

    /**
     * Reads the declared return type from a partial analysis and returns when it is unknown. It
     * renames the function to `get<Name>` from the sanitized attribute name and retypes it when
     * the rendered type differs. It then reconciles annotations as for properties.
     */
    private fun modifyMethodBasedAttribute(entity: Entity, attribute: EntityAttribute, ktFunction: KtFunction) {
        val context = ktFunction.analyze(BodyResolveMode.PARTIAL)
        val funType = ktFunction.returnType(context)?.asString()
        if (attribute.isUnknownType || funType == null) return

        val funName = ktFunction.name
        val attrName = "get" + StringUtil.capitalizeWithJavaBeanConvention(StringUtil.sanitizeJavaIdentifier(attribute.name))

        if (funName != attrName) {
            ktFunction.setName(attrName)
        }

        val generatedType = attribute.renderType(ktFunction)

        if (funType != generatedType) {
            ktFunction.setTypeReference(elementFactory.createType(generatedType))
            ktFunction.typeReference?.shortenReferences()
        }

        modifyExistingAnnotations(entity, attribute, ktFunction)

        addNewAnnotations(entity, attribute, ktFunction)
    }

    /**
     * Example: "getFooBar" becomes "fooBar", and "isActive" becomes "active". Any other name
     * throws.
     */
    private fun String.getterToProperty(): String =
            if (this.startsWith("is")) this.substring(2).decapitalize()
            else if (this.startsWith("get")) this.substring(3).decapitalize()
            else error("Not getter")

    /**
     * Accepts exactly the prefixes `getterToProperty` handles, so names passing this check never
     * reach its `error` branch.
     */
    private fun String.isGetter(): Boolean {
        return this.startsWith("get") || this.startsWith("is")
    }

    private fun KtCallElement.addOrReplaceArgument(name: String?, value: String): KtValueArgument =
            addOrReplaceArgument(name, value, elementFactory)

    private fun KtModifierListOwner.addAnnotation(text: String): KtAnnotationEntry =
            addAnnotation(elementFactory.createAnnotationEntry(text))

    /**
     * Prepends to an existing modifier list or creates one. A single newline is placed after the
     * entry so every added annotation sits on its own line.
     */
    private fun KtModifierListOwner.addAnnotation(annotationEntry: KtAnnotationEntry): KtAnnotationEntry {
        val annotatedModifiers = this.modifierList

        val createdModifier = if (annotatedModifiers != null) {
            annotatedModifiers.addBefore(annotationEntry, annotatedModifiers.firstChild)
        } else {
            this.addAnnotationEntry(annotationEntry)
        } as KtAnnotationEntry

        createdModifier.parent.addAfter(elementFactory.createNewLine(1), createdModifier)

        return createdModifier
    }

    /**
     * Returns the Java field behind the property in the containing class's light class, or null.
     * `containingClass()!!` throws for a property outside a class.
     */
    private fun KtProperty.propertyToJavaField(): PsiField? {
        val containingClass = KotlinAsJavaSupport.getInstance(this.project)
                .getLightClass(this.containingClass()!!)

        return containingClass?.findFieldByName(name, false)
    }

    /**
     * Adds `open` when the class's navigation element is Kotlin; for any other source nothing
     * happens.
     */
    override fun openEntityClass(entityClass: PsiClass) {
        (entityClass.navigationElement as? KtClassOrObject)?.addModifier(KtTokens.OPEN_KEYWORD)
    }

    /**
     * The templates are `String.format` patterns. Example: `GETTER_TEMPLATE` with ("Name", "name",
     * "String?") gives `fun getName(): String? = name` plus a newline. `SETTER_TEMPLATE_INHERITED`
     * uses its fourth argument as the parameter name. `EQUALS_TEMPLATE` takes the class name and
     * the comparison expression, and `HASH_CODE_TEMPLATE` takes the comma-joined property list.
     */
    companion object {
        // String.format arguments are: property getter/setter capitalized name, property name, property type
        private val GETTER_TEMPLATE = "fun get%1\$s(): %3\$s = %2\$s\n"
        private val ENUM_GETTER_TEMPLATE = "    fun get%1\$s(): %3\$s? = %2\$s?.let { %3\$s.fromId(it) }"
        private val ENUM_SETTER_TEMPLATE = "    fun set%1\$s(%2\$s: %3\$s) {\n    this.%2\$s = %2\$s?.id\n}"
        private val SETTER_TEMPLATE = "fun set%1\$s(%2\$s: %3\$s) {\n    this.%2\$s = %2\$s\n}"
        private val SETTER_TEMPLATE_INHERITED = "fun set%1\$s(%4\$s: %3\$s) {\n    this.%2\$s = %4\$s\n}"
        internal const val EQUALS_TEMPLATE = "override fun equals(other: Any?): Boolean {\n" +
                "    if (this === other) return true\n" +
                "    if (javaClass != other?.javaClass) return false\n" +
                "    \n" +
                "    other as %1\$s\n" +
                "    \n" +
                "    return %2\$s\n" +
                "}"
        const val HASH_CODE_TEMPLATE = "override fun hashCode(): Int = java.util.Objects.hash(%1\$s)"

        private val typeRenderer = IdeDescriptorRenderers.SOURCE_CODE_TYPES
        private val log = Logger.getInstance(KtEntityWriter::class.java)

        /**
         * The writer is a project service; this returns the project's single registered instance.
         */
        @JvmStatic
        fun getInstance(project: Project): KtEntityWriter {
            return ServiceManager.getService(project, KtEntityWriter::class.java)
        }
    }
}

private fun String.escape(): String {
    return StringUtil.escapeStringCharacters(this)
}

/**
 * Idempotent: adds or removes the modifier only when its presence differs from `shouldBe`.
 */
private fun KtModifierListOwner.ensureModifierState(modifier: KtModifierKeywordToken, shouldBe: Boolean) {
    if (shouldBe) {
        if (!hasModifier(modifier)) {
            addModifier(modifier)
        }
    } else {
        if (hasModifier(modifier)) {
            removeModifier(modifier)
        }
    }
}

/**
 * Renders the type with an empty substitutor; `modifyAttribute` and `checkInterface` compare types
 * through this string form.
 */
private fun KotlinType.asString(): String {
    return renderTypeWithSubstitution(this, TypeSubstitutor.EMPTY, "", true)
}

/**
 * Kotlin `Set`, `List` and `Collection` map to mutable stdlib builders, while `LinkedHashSet` is
 * constructed directly; all produce empty collections.
 */
private fun getCollectionConstructor(collectionType: CollectionDatatype): String {
    return when (collectionType) {
        CollectionDatatype.Set -> "mutableSetOf()"
        CollectionDatatype.List -> "mutableListOf()"
        CollectionDatatype.Collection -> "mutableListOf()"
        CollectionDatatype.LinkedHashSet -> "java.util.LinkedHashSet()"
    }
}

/**
 * The declared type paired with `getCollectionConstructor`; `Collection` is declared read-only
 * even though it is initialised with a mutable list.
 */
private fun getCollectionType(collectionType: CollectionDatatype): String {
    return when (collectionType) {
        CollectionDatatype.Set -> "kotlin.collections.MutableSet"
        CollectionDatatype.List -> "kotlin.collections.MutableList"
        CollectionDatatype.Collection -> "kotlin.collections.Collection"
        CollectionDatatype.LinkedHashSet -> "java.util.LinkedHashSet"
    }
}

/**
 * Returns the call expressions passed as the annotation argument [name]
 * (the unnamed or "value" argument if [name] is null).
 * An `arrayOf(...)` argument yields its call-expression elements.
 */
private fun KtAnnotationEntry.getAnnotationArguments(name: String?): List<KtCallExpression> {
    // With a null name the wanted argument is the positional one, whose name is null, or one named
    // "value" or "".
    val wantedValueNames = when (name == null) {
        true -> listOf(null, "value", "")
        else -> listOf(name)
    }
    val wantedValue = valueArguments
        .firstOrNull { it.getArgumentName()?.asName?.asString() in wantedValueNames }
        ?.getArgumentExpression() as? KtCallExpression ?: return emptyList()

    // An `arrayOf(...)` argument is unwrapped to its call-expression elements. Any other call,
    // such as a single annotation, is returned alone, and a non-call argument gives an empty list.
    return if (wantedValue.callName() == "arrayOf") {
        wantedValue.valueArguments.mapNotNull {
            it.getArgumentExpression() as? KtCallExpression
        }
    } else {
        listOf(wantedValue)
    }
}

/**
 * With a document available, this counts the lines the element spans as the end line number minus
 * the start line number. Without one, it counts newline characters in the text plus one. Example:
 * whitespace running from one line's end into the next counts 1 via the document.
 */
@Deprecated(
    "Replace after setting sinceBuild >= 193",
    ReplaceWith("org.jetbrains.kotlin.idea.core.util.getLineCount")
)
private fun PsiElement.getLineCount(): Int {
    val containingFile = this.containingFile
    val document =
        if (containingFile != null) PsiDocumentManager.getInstance(this.project).getDocument(containingFile) else null
    if (document != null) {
        val range = this.textRange ?: TextRange.EMPTY_RANGE
        if (range.endOffset <= document.textLength) {
            val startLine: Int = document.getLineNumber(range.startOffset)
            return document.getLineNumber(range.endOffset) - startLine
        }
    }

    return (this.text ?: "").count({ it == '\n' }) + 1
}
