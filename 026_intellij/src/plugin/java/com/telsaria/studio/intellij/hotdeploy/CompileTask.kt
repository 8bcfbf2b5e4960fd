/*
 * Holds what a hot-deploy run should compile instead of copying: each source with its destination
 * dirs, plus relative paths.
 */
package com.telsaria.studio.intellij.hotdeploy

import com.intellij.psi.PsiClassOwner
import kotlin.Pair
import java.nio.file.Path

data class CompileTask(
        val filesToCompile: List<Pair<PsiClassOwner, List<Path>>>,
        val pathsToCompile: Set<Path>
)
