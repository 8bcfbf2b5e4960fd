/*
 * Extension helpers for Kotlin PSI that add, replace or remove call arguments by name, shorten
 * qualified references, resolve a type reference to its KotlinType, and test a class for the open
 * modifier. New arguments are built from source text by a KtPsiFactory and put straight into the
 * call's argument list.
 */
package com.telsaria.studio.backend.kotlin

import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.types.KotlinType

fun KtCallElement.addOrReplaceArgument(name: String?, value: String, elementFactory: KtPsiFactory = KtPsiFactory(project)): KtValueArgument {
    // A call written without parentheses gets an empty "()" list added first, so the lookup and
    // insert below always have a list to work on.
    val valueArgumentList = valueArgumentList ?: add(elementFactory.createCallArguments("()")) as KtValueArgumentList
    val newArgument = elementFactory.createArgument(if (name != null) "$name = $value" else value)

    // an unnamed argument is treated the same as one named "value"
    val names = if (name != null && name != "value") listOf(name) else listOf(null, "", "value")
    // With name null or "value", the first positional argument matches, so foo(x) with value "y"
    // becomes foo(y); otherwise only an argument with that exact name matches, and if none does
    // the new one goes on the end.
    val argument = valueArgumentList.arguments.firstOrNull { it.getArgumentName()?.asName?.identifier in names }
    return if (argument != null)
        argument.replace(newArgument) as KtValueArgument
    else
        valueArgumentList.addArgument(newArgument) as KtValueArgument
}

fun <T : KtElement> T?.shortenReferences(): T? {
    if (this == null)
        return null
    // Gives back the element the shortening pass returns, cast to the caller's type.
    return ShortenReferences.DEFAULT.process(this) as T
}

fun KtCallElement.removeArgument(name: String) {
    // Only named arguments can match, so positional arguments and calls with no argument list are
    // left as they are.
    val argument = valueArgumentList?.arguments?.firstOrNull { it.getArgumentName()?.asName?.identifier == name } ?: return
    valueArgumentList!!.removeArgument(argument)
}

fun KtTypeReference.getType(): KotlinType? {
    // Partial body resolution is enough here; the lookup gives null when the binding context holds
    // no type for this reference.
    val ctx = analyze(BodyResolveMode.PARTIAL)
    return ctx[BindingContext.TYPE, this]
}

fun KtClassOrObject.isOpen(): Boolean {
    return hasModifier(KtTokens.OPEN_KEYWORD)
}
