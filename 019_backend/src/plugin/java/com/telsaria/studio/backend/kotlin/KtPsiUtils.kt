/*
 * Extension helpers over Kotlin PSI that read, add, replace and remove arguments of calls and
 * annotation entries, and that resolve types and annotation classes. Name matching lives in
 * findArgument and findArguments, and addOrReplaceArgument, findDeclaredClassArgument and
 * findDeclaredStringArgument build on findArgument. Resolution runs a partial analysis and reads
 * the resulting BindingContext. Resolved class arguments are cached on the call element under a
 * key taken from CacheKeyStore for each argument name.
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
import org.jetbrains.kotlin.descriptors.annotations.AnnotationDescriptor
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
import org.jetbrains.kotlin.resolve.DescriptorUtils
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.toUElement

/**
 * Builds the argument from source text, for example name "x" and value "1" give `x = 1`, so a
 * string value must already carry its quotes. A match found by findArgument is replaced in place;
 * otherwise the argument is appended. Either way the element now in the tree is returned.
 */
fun KtCallElement.addOrReplaceArgument(
        name: String?,
        value: String,
        elementFactory: KtPsiFactory = KtPsiFactory(project)
): KtValueArgument {
    // A call written without parentheses gets an empty "()" list first, because the argument is
    // appended to that list.
    val argumentList: KtValueArgumentList =
            valueArgumentList ?: add(elementFactory.createCallArguments("()")) as KtValueArgumentList
    val newArgument = elementFactory.createArgument(if (name == null) value else "$name = $value")
    val argument = findArgument(name)
    return when {
        argument != null -> argument.replace(newArgument) as KtValueArgument
        else -> {
            argumentList.addArgument(newArgument)
        }
    }
}

fun KtCallElement.findArgument(name: String?): KtValueArgument? {
    // An unnamed argument is matched as the "value" parameter
    val matchNames: List<String?> = if (name == null || name == "value") listOf(null, "", "value") else listOf(name)

    return valueArgumentList
            ?.arguments
            ?.find {
                // A positional argument has no name, so the safe calls yield null, which the null
                // entry in matchNames accepts.
                matchNames.contains(it.getArgumentName()?.asName?.identifier)
            }
}

/**
 * Handles three shapes: a whole annotation entry is deleted, and an item inside a [...] literal is
 * removed from that literal. Otherwise this call is taken to be the expression of an argument of
 * an enclosing call, and that argument is removed from the enclosing call's list.
 */
fun KtCallElement.deleteAnnotation() {
    if (this is KtAnnotationEntry) {
        delete()
        return
    }
    // An element of a [...] literal is removed from that literal together with its comma.
    if (parent is KtCollectionLiteralExpression) {
        EditCommaSeparatedListHelper.removeItem(this)
        return
    }
    // Strict search, so the enclosing call is found rather than this element; with no enclosing
    // call nothing is removed.
    val annotationEntry: KtCallElement =
            PsiTreeUtil.getParentOfType(this, KtCallElement::class.java, true) ?: return
    val valueArgumentList = annotationEntry.valueArgumentList
    if (valueArgumentList != null) {
        // The cast expects this call's direct parent to be a value argument and throws otherwise.
        valueArgumentList.removeArgument(parent as KtValueArgument)
    }
}

fun KtCallElement.findDeclaredClassArgument(name: String?): PsiClass? {
    // The `!!` below throws if the store returns no key for the name; a null name uses the
    // "<default>" key.
    val keyStore = CacheKeyStore.getKeys<PsiClass?>(project, this)
    val cachedKey = keyStore[name ?: "<default>"]!!
    // A resolved class also depends on the rest of the project, so it is dropped on any PSI change.
    return CachedValuesManager.getCachedValue(this, cachedKey) {
        val argument = findArgument(name)
        val expression = argument?.getArgumentExpression()

        if (expression is KtClassLiteralExpression) {
            val context = expression.analyze(BodyResolveMode.PARTIAL)
            // For `Foo::class` this entry holds the resolved type of the `Foo` receiver.
            val doubleColonLHS = context.get(BindingContext.DOUBLE_COLON_LHS, expression.receiverExpression)
            val type: KotlinType? = doubleColonLHS?.type?.unwrap()

            CachedValueProvider.Result.create(type?.constructor?.declarationDescriptor?.let {
                // Takes the fully qualified class name without type arguments so the Java facade can
                // look it up, e.g. `Foo::class` gives "com.example.Foo".
                val classFqn = DescriptorUtils.getFqNameSafe(it).asString()
                // Searches all scope, so library classes are found too; a class the Java facade
                // cannot see yields null.
                JavaPsiFacade.getInstance(project).findClass(classFqn, GlobalSearchScope.allScope(project))
            }, this, PsiModificationTracker.MODIFICATION_COUNT)
        } else {
            // A non-class-literal argument caches null, invalidated only when this element
            // changes.
            CachedValueProvider.Result.create(null, this)
        }
    }
}

/**
 * Converts the argument to UAST and evaluates it as a constant string, so `"a" + "b"` gives "ab";
 * an argument that is missing or not a constant string gives null.
 */
fun KtCallElement.findDeclaredStringArgument(name: String?): String? {
    return findArgument(name)
            ?.getArgumentExpression()
            ?.toUElement()
            ?.let { (it as UExpression).evaluateString() }
}

/**
 * Uses the same name matching as findArgument but keeps every match, so a null name returns all
 * positional arguments. Gives null when the call has no argument list.
 */
fun KtCallElement.findArguments(name: String?): List<KtValueArgument>? {
    val matchNames: List<String?> = if (name == null || name == "value") listOf(null, "", "value") else listOf(name)

    return valueArgumentList
            ?.arguments
            ?.filter {
                matchNames.contains(it.getArgumentName()?.asName?.identifier)
            }
}

fun <T : KtElement> T.shortenReferences(): T {
    // The unchecked cast assumes the element handed back by the processor has the receiver's type;
    // callers should use the returned value.
    return ShortenReferences.DEFAULT.process(this) as T
}

/**
 * Matches explicitly named arguments only, so unlike findArgument the name "value" never removes a
 * positional argument; no match does nothing.
 */
fun KtCallElement.removeArgument(name: String) {
    val argument = valueArgumentList
            ?.arguments
            ?.firstOrNull { it.getArgumentName()?.asName?.identifier == name }
    if (argument != null) {
        valueArgumentList!!.removeArgument(argument)
    }
}

fun KtTypeReference.getType(): KotlinType? {
    // Partial analysis; null when no type was recorded for this reference.
    val context = analyze(BodyResolveMode.PARTIAL)
    return context.get(BindingContext.TYPE, this)
}

fun KtClassOrObject.isOpen(): Boolean {
    // Only the explicit modifier counts, so an abstract class without `open` returns false.
    return hasModifier(KtTokens.OPEN_KEYWORD)
}

fun KtAnnotated.findAnnotation(annotationFqn: String): KtAnnotationEntry? {
    // Calls the FqName overload from the IDE utilities, not itself, since the argument type
    // differs.
    return findAnnotation(FqName(annotationFqn))
}

fun KtAnnotated.hasAnnotation(annotationFqn: String): Boolean {
    return findAnnotation(annotationFqn) != null
}

/**
 * Reads only the caller's context and runs no analysis; null when the declaration is absent from
 * it or is not callable.
 */
fun KtDeclarationWithBody.returnType(bindingContext: BindingContext): KotlinType? {
    val descriptor = bindingContext.get(BindingContext.DECLARATION_TO_DESCRIPTOR, this)
            as? CallableDescriptor
            ?: return null

    return descriptor.returnType
}

/**
 * Resolves the entry to the source declaration of its annotation class, a Kotlin KtClass or a Java
 * PsiClass. Gives null when resolution fails, no source declaration exists, or the target is not
 * an annotation type.
 */
fun KtAnnotationEntry.toAnnotationClass(): PsiElement? {
    val annotationDescriptor: AnnotationDescriptor = analyze(BodyResolveMode.PARTIAL)
            .get(BindingContext.ANNOTATION, this)
            ?: return null

    val classDescriptor = annotationDescriptor.type.constructor.declarationDescriptor ?: return null
    val classDeclaration: PsiElement = DescriptorToSourceUtils.descriptorToDeclaration(classDescriptor)
            ?: return null

    val isAnnotationKt = ((classDeclaration as? KtClass)?.isAnnotation()) ?: false
    val isAnnotationJava = ((classDeclaration as? PsiClass)?.isAnnotationType) ?: false
    return if (isAnnotationKt || isAnnotationJava) {
        classDeclaration
    } else {
        null
    }
}


/**
 * Only Java classes and Kotlin classes or objects give a name; any other element, or a class with
 * no qualified name, gives null.
 */
fun PsiElement.getFqn(): String? = when (this) {
    is PsiClass -> qualifiedName
    is KtClassOrObject -> fqName?.asString()
    else -> null
}

/**
 * Re-runs the resolution in toAnnotationClass on each call, with no caching.
 */
fun KtAnnotationEntry.getFqn(): String? {
    return toAnnotationClass()?.getFqn()
}
