// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.actions.JavaToKotlinAction (not in
// kotlin-compiler): only its Handler.convertFiles, which the callers use. The Java-to-Kotlin converter
// is part of the IDE plug-in and not here: nothing is converted (the answer is empty).
package org.jetbrains.kotlin.idea.actions

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiJavaFile
import org.jetbrains.kotlin.psi.KtFile

class JavaToKotlinAction {
    object Handler {
        @JvmStatic
        @JvmOverloads
        fun convertFiles(files: List<PsiJavaFile>, project: Project, module: Module?, enableExternalCodeProcessing: Boolean = true,
                         askExternalCodeProcessing: Boolean = true, forceUsingOldJ2k: Boolean = false): List<KtFile> = emptyList()
    }
}
