/*
 * Extension functions for editing and querying Kotlin PSI: adding, finding and removing call or
 * annotation arguments, reading class-literal and constant-string arguments, and resolving types
 * and annotation classes. Arguments are matched by name through findArgument or findArguments,
 * where a null or "value" name also matches an unnamed argument, and addOrReplaceArgument and
 * findDeclaredClassArgument build on that matching. Resolution runs a partial body analysis and
 * reads its binding context. findDeclaredClassArgument caches its result per call element and
 * argument name, and any PSI modification drops the cached value.
 */
package com.telsaria.studio.backend.kotlin

import com.telsaria.studio.backend.util.CacheKeyStore
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.descriptors.CallableDescriptor
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.idea.util.findAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.EditCommaSeparatedListHelper
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassLiteralExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression
import org.jetbrains.kotlin.psi.KtDeclarationWithBody
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.DescriptorToSourceUtils
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.toUElement

fun KtCallElement.addOrReplaceArgument(
        name: String?,
        value: String,
        elementFactory: KtPsiFactory = KtPsiFactory(project)
): KtValueArgument {
    // If the call has no parentheses, an empty "()" list is added first so the new argument has a
    // place to go; the cast relies on add returning the inserted list.
    val argumentList = valueArgumentList ?: add(elementFactory.createCallArguments("()")) as KtValueArgumentList

    // With name "x" and value "1" the text becomes "x = 1"; with a null name the argument is
    // positional.
    val newArgument = elementFactory.createArgument(if (name != null) "$name = $value" else value)

    // Because findArgument treats null and "value" alike, a null name replaces an existing
    // positional or "value =" argument instead of adding a second one.
    val oldArgument = findArgument(name)
    if (oldArgument != null) {
        return oldArgument.replace(newArgument) as KtValueArgument
    } else {
        // With no match, the new argument goes at the end of the list.
        return argumentList.addArgument(newArgument)
    }
}

fun KtCallElement.findArgument(name: String?): KtValueArgument? {
    // A missing, empty or "value" name all denote the default argument
    val names = if (name == null || name == "value") listOf(null, "", "value") else listOf(name)

    // Only the first match is returned; findArguments returns every match.
    return valueArgumentList?.arguments?.firstOrNull { names.contains(it.getArgumentName()?.asName?.identifier) }
}

/**
 * Removes this call as an annotation in one of three ways: as an annotation entry itself, as an
 * item of an array literal, or as an argument of the enclosing call.
 */
fun KtCallElement.deleteAnnotation() {
    if (this is KtAnnotationEntry) {
        delete()
    } else if (parent is KtCollectionLiteralExpression) {
        // An element of a [...] literal is removed from that literal together with its comma.
        EditCommaSeparatedListHelper.removeItem(this)
    } else {
        val parent = PsiTreeUtil.getParentOfType(this, KtCallElement::class.java, true)
        // The cast requires this element's direct parent to be a value argument and throws
        // otherwise.
        parent?.valueArgumentList?.removeArgument(this.parent as KtValueArgument)
    }
}

fun KtCallElement.findDeclaredClassArgument(
    name: String?
): PsiClass? {
    // A null name uses the "<default>" key, and the !! requires CacheKeyStore to supply a key for
    // that name.
    val key = CacheKeyStore.getKeys(project, this)[name ?: "<default>"]!!

    return CachedValuesManager.getCachedValue(this, key, object : CachedValueProvider<PsiClass> {
        override fun compute(): CachedValueProvider.Result<PsiClass> {
            val argument = findArgument(name)
            // Only class literals such as Foo::class are handled; any other expression, or no
            // matching argument, gives a null class.
            val expression = (argument?.getArgumentExpression() as? KtClassLiteralExpression)
            val result = expression?.let {
                val context = it.analyze(BodyResolveMode.PARTIAL)
                // DOUBLE_COLON_LHS holds the resolved type of the part left of "::", for example
                // Foo in Foo::class.
                val lhs = context[BindingContext.DOUBLE_COLON_LHS, it.receiverExpression]
                val typeName = lhs?.type?.unwrap()?.let { IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(it) }
                val psiClass = typeName?.let {
                    // The rendered type name is looked up through JavaPsiFacade in all scopes, so
                    // a name with no class gives null.
                    JavaPsiFacade.getInstance(project).findClass(typeName, GlobalSearchScope.allScope(this@findDeclaredClassArgument.project))
                }
                psiClass
            }

            // The result depends on this call and on the classes it names, so any edit to either drops the cached class.
            return CachedValueProvider.Result.create(result, this@findDeclaredClassArgument, PsiModificationTracker.MODIFICATION_COUNT)
        }
    })
}

fun KtCallElement.findDeclaredStringArgument(
    name: String?
): String? {
    val argument = findArgument(name)
    val expression = argument?.getArgumentExpression() ?: return null
    // The argument is converted to UAST and evaluated as a constant, so a constant expression can
    // also yield a string; the result is null when no string value comes out.
    return (expression.toUElement() as UExpression?)?.evaluateString()
}

/**
 * Returns an empty list when nothing matches, and null only when the call has no argument list.
 */
fun KtCallElement.findArguments(name: String?): List<KtValueArgument>? {
    val names = if (name == null || name == "value") listOf(null, "", "value") else listOf(name)

    return valueArgumentList
        ?.arguments
        ?.filter { names.contains(it.getArgumentName()?.asName?.identifier) }
}

fun <T: KtElement> T.shortenReferences(): T {
    @Suppress("UNCHECKED_CAST")
    val element = ShortenReferences.DEFAULT.process(this) as T
    return element
}

/**
 * Only explicitly named arguments match here; positional arguments are never removed, unlike the
 * default-name matching of findArgument.
 */
fun KtCallElement.removeArgument(name: String) {
    val argument = valueArgumentList?.arguments?.firstOrNull { it.argumentName?.asName?.identifier == name }
        ?: return

    this.valueArgumentList!!.removeArgument(argument)
}

fun KtTypeReference.getType(): KotlinType? =
    analyze(BodyResolveMode.PARTIAL)[BindingContext.TYPE, this]

fun KtClassOrObject.isOpen(): Boolean =
    hasModifier(KtTokens.OPEN_KEYWORD)

fun KtAnnotated.findAnnotation(annotationFqn: String): KtAnnotationEntry? =
    findAnnotation(FqName(annotationFqn))

fun KtAnnotated.hasAnnotation(annotationFqn: String): Boolean =
    findAnnotation(annotationFqn) != null

/**
 * Null when the binding context holds no descriptor for this declaration or the descriptor is not
 * callable.
 */
fun KtDeclarationWithBody.returnType(bindingContext: BindingContext): KotlinType? =
    (bindingContext[BindingContext.DECLARATION_TO_DESCRIPTOR, this] as? CallableDescriptor)?.returnType

/**
 * Resolves the annotation's type to its source declaration and keeps it only if it is a Kotlin
 * annotation class or a Java annotation type.
 */
fun KtAnnotationEntry.toAnnotationClass(): PsiElement? {
    val ref = analyze(BodyResolveMode.PARTIAL)[BindingContext.ANNOTATION, this] ?: return null
    val declarationDescriptor = ref.type.constructor.declarationDescriptor ?: return null
    return DescriptorToSourceUtils.descriptorToDeclaration(declarationDescriptor)
        ?.takeIf {
            (it as? KtClass)?.isAnnotation() == true
                    || (it as? PsiClass)?.isAnnotationType == true
        }
}

/**
 * Only Java classes and Kotlin classes or objects give a name, and fqName itself can be null.
 */
fun PsiElement.getFqn(): String? {
    if (this is PsiClass) {
        return qualifiedName
    } else if (this is KtClassOrObject) {
        return fqName?.asString()
    } else {
        return null
    }
}

/**
 * Null when the annotation does not resolve to an annotation class.
 */
fun KtAnnotationEntry.getFqn(): String? {
    return toAnnotationClass()?.getFqn()
}
