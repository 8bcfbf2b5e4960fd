// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.quickfix.RemoveNullableFix (not in
// kotlin-compiler): makes a nullable type non-null by putting its inner type in its place.
package org.jetbrains.kotlin.idea.quickfix

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNullableType

class RemoveNullableFix(element: KtNullableType, private val typeOfError: NullableKind) :
        KotlinQuickFixAction<KtNullableType>(element) {

    enum class NullableKind(val message: String) {
        REDUNDANT("Remove redundant '?'"),
        SUPERTYPE("Remove '?' from supertype"),
        USELESS("Remove useless '?'"),
        PROPERTY("Make not-nullable")
    }

    override fun getText(): String = typeOfError.message

    override fun getFamilyName(): String = "Remove '?'"

    public override fun invoke(project: Project, editor: Editor?, file: KtFile) {
        val nullType = element ?: return
        val innerType = nullType.innerType ?: return
        nullType.replace(innerType)
    }
}
