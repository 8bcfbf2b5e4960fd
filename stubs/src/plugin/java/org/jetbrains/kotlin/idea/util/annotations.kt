// Stand-in for the Kotlin IDE plug-in's findAnnotation and addAnnotation (org.jetbrains.kotlin.idea.util),
// which kotlin-compiler lacks: written from the callers, on the compiler's PSI. Without the IDE's resolve,
// an annotation entry is found by the name it is written with: the full name, or a short name that the
// file imports as that class (or, with no import under that name, the short name alone).
package org.jetbrains.kotlin.idea.util

import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtModifierListOwner
import org.jetbrains.kotlin.psi.KtPsiFactory

fun KtAnnotated.findAnnotation(annotationFqName: FqName): KtAnnotationEntry? =
        annotationEntries.firstOrNull { it.isWrittenAs(annotationFqName) }

/** Adds `@annotationFqName(annotationInnerText)` to the owner's modifiers and shortens its references. */
fun KtModifierListOwner.addAnnotation(annotationFqName: FqName, annotationInnerText: String? = null) {
    val text = "@" + annotationFqName.asString() + (annotationInnerText?.let { "($it)" } ?: "")
    val added = addAnnotationEntry(KtPsiFactory(project).createAnnotationEntry(text))
    ShortenReferences.DEFAULT.process(added)
}

private fun KtAnnotationEntry.isWrittenAs(fqName: FqName): Boolean {
    val written = typeReference?.text?.filterNot { it.isWhitespace() } ?: return false
    if (written == fqName.asString()) return true
    if ('.' in written) return false
    val imported = containingKtFile.importDirectives
            .firstOrNull { !it.isAllUnder && it.importedName?.asString() == written }
    return if (imported != null) imported.importedFqName == fqName else written == fqName.shortName().asString()
}
