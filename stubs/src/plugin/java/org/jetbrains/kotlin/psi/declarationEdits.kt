// Stand-in for the Kotlin IDE plug-in's addDeclaration, addDeclarationAfter and addDeclarationBefore
// (org.jetbrains.kotlin.psi), which kotlin-compiler lacks: written from the callers, on the compiler's
// PSI. The declaration is added to the class body (created if missing): at its end, after the anchor
// (or at the body's start), or before the anchor (or at the body's end); the added copy is returned.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiElement

@Suppress("UNCHECKED_CAST")
fun <T : KtDeclaration> KtClassOrObject.addDeclaration(declaration: T): T {
    val body = getOrCreateBody()
    return body.addBefore(declaration, body.rBrace) as T
}

@Suppress("UNCHECKED_CAST")
fun <T : KtDeclaration> KtClassOrObject.addDeclarationAfter(declaration: T, anchor: PsiElement?): T {
    val body = getOrCreateBody()
    return body.addAfter(declaration, anchor ?: body.lBrace) as T
}

@Suppress("UNCHECKED_CAST")
fun <T : KtDeclaration> KtClassOrObject.addDeclarationBefore(declaration: T, anchor: PsiElement?): T {
    val body = getOrCreateBody()
    return body.addBefore(declaration, anchor ?: body.rBrace) as T
}
