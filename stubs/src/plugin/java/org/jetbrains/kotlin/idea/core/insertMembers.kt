// Stand-in for the Kotlin IDE plug-in's insertMembersAfter (org.jetbrains.kotlin.idea.core), which
// kotlin-compiler lacks: written from the callers. The members are added to the class after the anchor
// (at the body's end when there is none), in order; with an editor, its caret moves to the first one.
package org.jetbrains.kotlin.idea.core

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.addDeclarationAfter

inline fun <reified T : KtDeclaration> insertMembersAfter(editor: Editor?, classOrObject: KtClassOrObject, members: Collection<T>,
                                           anchor: PsiElement? = null): List<T> {
    var after: PsiElement? = anchor ?: classOrObject.declarations.lastOrNull()
    val added = members.map { member ->
        classOrObject.addDeclarationAfter(member, after).also { after = it }
    }
    if (editor != null) {
        added.firstOrNull()?.let { editor.caretModel.moveToOffset(it.textRange.startOffset) }
    }
    return added
}
